;; Defines Maybe as a protocol whose only method is case analysis, implemented by Just and by the
;; single shared nothing value, plus constructors, predicates and extractors. Just maps and chains
;; its value, while Nothing returns itself from fmap, fapply and bind. pure under a Maybe context
;; builds a Just, and the bind-validity rule accepts any Maybe output.
(ns ^{:doc "Maybe \u2014 an optional value: Just a value, or Nothing.
   https://hackage.haskell.org/package/base/docs/Data-Maybe.html

   In Haskell: data Maybe a = Nothing | Just a

   Functor, Applicative and Monad work on the Just value; Nothing
   short-circuits. nothing is a single value, not a function.

   Maybe is a protocol implemented by the Just and Nothing deftypes. The
   protocol is the context token for pure: (ap/with-context Maybe ...) makes
   (pure x) = (just x).

   Instances in this file: Functor, Applicative, Monad.
   Elsewhere: Foldable (foldable.cljc), Traversable (traversable.cljc)."}
  hyperfiddle.ct.maybe
  (:require [hyperfiddle.ct.functor :refer [Functor]]
            [hyperfiddle.ct.applicative :as ap :refer [Applicative]]
            [hyperfiddle.ct.monad :as monad :refer [Monad]]))

(defprotocol Maybe
  "https://hackage.haskell.org/package/base/docs/Data-Maybe.html#t:Maybe
   The optional type: implemented by Just and Nothing only."
  ;; maybe, from-maybe and Just's fapply all go through this method.
  (-maybe [m default a->b] "Case analysis: default for Nothing, (a->b a) for Just a."))

(deftype Just [v]
  Maybe
  (-maybe [_ _default a->b] (a->b v))
  Functor
  ;; Any f result, nil included, stays wrapped in a Just.
  (-fmap [_ f] (Just. (f v)))
  Applicative
  ;; The function in this Just is mapped over fa, so a Nothing fa comes back unchanged.
  (-fapply [_ fa] (-maybe fa fa (fn [a] (Just. (v a)))))
  Monad
  ;; Binds the context so return/pure inside the callback builds a Just.
  (-bind [_ a->mb]
    ;; with-context turns the protocol into its interface class, whose -pure method builds a Just.
    (ap/with-context Maybe (a->mb v)))
  Object
  (toString [_] (str "#Just[" (pr-str v) "]"))
  (hashCode [_] (clojure.lang.Murmur3/mixCollHash (hash 'hyperfiddle.ct.maybe/Just) (hash v)))
  (equals [_ other] (and (instance? Just other) (= v (.-v ^Just other)))))

;; With no fields, equality is by type and the hash is constant, so separately built Nothings are
;; equal.
(deftype Nothing []
  Maybe
  (-maybe [_ default _a->b] default)
  Functor
  (-fmap [this _f] this)
  Applicative
  ;; Nothing returns itself from fapply and bind too, so (fapply nothing (just 1)) is nothing.
  (-fapply [this _fa] this)
  Monad
  (-bind [this _a->mb] this)
  Object
  (toString [_] "#Nothing[]")
  (hashCode [_] (hash 'hyperfiddle.ct.maybe/Nothing))
  (equals [_ other] (instance? Nothing other)))

(defmethod print-method Just [v ^java.io.Writer w] (.write w (.toString ^Object v)))
(defmethod print-method Nothing [v ^java.io.Writer w] (.write w (.toString ^Object v)))

(defn just "Just :: a -> Maybe a" [a] (->Just a))

;; One shared instance; nothing? and equality still accept any other Nothing.
(def ^{:doc "Nothing :: Maybe a. The empty Maybe (a value, not a function)."}
  nothing (->Nothing))

(defn just? "isJust :: Maybe a -> Bool" [x] (instance? Just x))
(defn nothing? "isNothing :: Maybe a -> Bool" [x] (instance? Nothing x))

;; default comes first and the Maybe last, as in Haskell's argument order.
(defn maybe
  "maybe :: b -> (a -> b) -> Maybe a -> b
   https://hackage.haskell.org/package/base/docs/Data-Maybe.html#v:maybe
   default for Nothing, (a->b a) for Just a."
  [default a->b m] (-maybe m default a->b))

(defn from-just
  "fromJust :: Maybe a -> a
   https://hackage.haskell.org/package/base/docs/Data-Maybe.html#v:fromJust
   The Just value. Throws on Nothing."
  [m]
  ;; Checked with just?, so Nothing or any non-Maybe value throws with the value in ex-data.
  (if (just? m)
    (.-v ^Just m)
    (throw (ex-info "from-just: Nothing" {:value m}))))

(defn from-maybe
  "fromMaybe :: a -> Maybe a -> a
   https://hackage.haskell.org/package/base/docs/Data-Maybe.html#v:fromMaybe
   The Just value, or default for Nothing."
  [default m] (-maybe m default identity))

(defn list-to-maybe
  "listToMaybe :: [a] -> Maybe a
   https://hackage.haskell.org/package/base/docs/Data-Maybe.html#v:listToMaybe
   Just the first element, or Nothing for an empty seqable."
  [xs] (if-let [s (seq xs)] (just (first s)) nothing))

;; Keyed on the interface class that infer-applicative-context derives from the Maybe protocol.
(defmethod ap/-pure hyperfiddle.ct.maybe.Maybe [a] (->Just a))

;; A bind may switch constructor, so any Maybe output is valid for a Maybe input.
(defmethod monad/valid-bind-return-value? Just [_ output] (satisfies? Maybe output))
;; Nothing's bind returns itself, which always passes this check.
(defmethod monad/valid-bind-return-value? Nothing [_ output] (satisfies? Maybe output))
