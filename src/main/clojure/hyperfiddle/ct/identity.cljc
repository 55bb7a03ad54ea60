;; Defines Identity, a one-field wrapper implementing Functor, Applicative, Monad and Comonad by
;; applying functions straight to the held value. bind binds both applicative context vars to the
;; Identity class so pure inside the callback builds an Identity, matching the -pure method
;; registered at the end. runIdentity reads the value out.
(ns ^{:doc "Identity \u2014 the trivial wrapper: exactly one value, no effect.
   https://hackage.haskell.org/package/base/docs/Data-Functor-Identity.html

   In Haskell: newtype Identity a = Identity { runIdentity :: a }

   Identity is the functor that does nothing, so it fills a functor slot
   without adding structure: Cofree f = CofreeT f Identity, FreeT f Identity,
   and optics run a van Laarhoven traversal in Identity to modify (over/set).

   Instances: Functor, Applicative (pure token: the Identity class), Monad,
   Comonad (extract = runIdentity)."}
  hyperfiddle.ct.identity
  (:refer-clojure :exclude [extend])
  (:require [hyperfiddle.ct.functor :refer [Functor]]
            [hyperfiddle.ct.applicative :as ap :refer [Applicative]]
            [hyperfiddle.ct.monad :refer [Monad]]
            [hyperfiddle.ct.comonad :refer [Comonad]]))

(deftype Identity [a]
  Functor
  (-fmap [_ f] (Identity. (f a)))
  Applicative
  ;; fa must be an Identity; its held value is passed to this held function.
  (-fapply [_ fa] (Identity. (a (.-a ^Identity fa))))
  Monad
  ;; Binds the context so return/pure inside the callback builds an Identity.
  (-bind [_ a->mb]
    ;; A class is its own context token, so setting both vars directly matches what with-context
    ;; Identity would bind.
    (binding [ap/*context* Identity
              ap/*context-value* Identity]
      (a->mb a)))
  Comonad
  (-extract [_] a)
  ;; duplicate nests this wrapper inside another Identity.
  (-duplicate [this] (Identity. this))
  ;; extend hands f the whole wrapper and rewraps f's result.
  (-extend [this f] (Identity. (f this)))
  Object
  (toString [_] (str "#Identity[" (pr-str a) "]"))
  (hashCode [_] (clojure.lang.Murmur3/mixCollHash (hash 'hyperfiddle.ct.identity/Identity) (hash a)))
  (equals [_ other] (and (instance? Identity other) (= a (.-a ^Identity other)))))

(defmethod print-method Identity [v ^java.io.Writer w] (.write w (.toString ^Object v)))

(defn runIdentity
  "runIdentity :: Identity a -> a
   https://hackage.haskell.org/package/base/docs/Data-Functor-Identity.html#v:runIdentity"
  [^Identity i] (.-a i))

;; Registered on the class, the token that bind sets.
(defmethod ap/-pure Identity [a] (->Identity a))
