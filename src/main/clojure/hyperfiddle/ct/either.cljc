;; Defines Either as a protocol whose only method is case analysis, implemented by the Right and
;; Left types, plus constructors, predicates and the either, from-right and from-left helpers.
;; Right maps and chains its value, and Left returns itself from fmap, fapply and bind, which gives
;; the short-circuit. pure under an Either context builds a Right, and the bind-validity rule
;; accepts any Either from a bind.
(ns ^{:doc "Either \u2014 a value of one of two types: Left (failure) or Right (success).
   https://hackage.haskell.org/package/base/docs/Data-Either.html

   In Haskell: data Either a b = Left a | Right b

   Right is the success branch: Functor, Applicative and Monad map and chain
   the Right value, and the first Left short-circuits everything after it.
   Bifunctor maps both branches.

   Either is a protocol implemented by the Right and Left deftypes. The
   protocol is the context token for pure: (ap/with-context Either ...) makes
   (pure x) = (right x).

   Instances in this file: Functor, Applicative, Monad, Bifunctor.
   Elsewhere: Foldable (foldable.cljc), Traversable (traversable.cljc),
   Bifoldable and Bitraversable (bitraversable.cljc)."}
  hyperfiddle.ct.either
  (:require [hyperfiddle.ct.functor :refer [Functor]]
            [hyperfiddle.ct.applicative :as ap :refer [Applicative]]
            [hyperfiddle.ct.monad :as monad :refer [Monad]]
            [hyperfiddle.ct.bifunctor :refer [Bifunctor]]))

(defprotocol Either
  "https://hackage.haskell.org/package/base/docs/Data-Either.html#t:Either
   The sum type: implemented by Left and Right only."
  ;; Every helper below (either, from-right, from-left) goes through this method, not through
  ;; instance? checks.
  (-either [e l->c r->c] "Case analysis: l->c on a Left value, r->c on a Right value."))

(declare ->Right)

(deftype Right [v]
  Either
  (-either [_ _l->c r->c] (r->c v))
  Functor
  (-fmap [_ f] (Right. (f v)))
  Applicative
  ;; The function in this Right is mapped over fa, so a Left fa comes back unchanged.
  (-fapply [_ fa] (-either fa (fn [_] fa) (fn [a] (Right. (v a)))))
  Monad
  ;; Binds the context so return/pure inside the callback builds a Right.
  (-bind [_ a->mb]
    ;; with-context turns the protocol into its interface class, whose -pure method builds a Right;
    ;; the callback's result is returned as is.
    (ap/with-context Either (a->mb v)))
  Bifunctor
  ;; Only g applies; f is for the Left side.
  (-bimap [_ _f g] (Right. (g v)))
  Object
  (toString [_] (str "#Right[" (pr-str v) "]"))
  ;; The type symbol in the hash keeps (right 1) and (left 1) apart.
  (hashCode [_] (clojure.lang.Murmur3/mixCollHash (hash 'hyperfiddle.ct.either/Right) (hash v)))
  (equals [_ other] (and (instance? Right other) (= v (.-v ^Right other)))))

(deftype Left [v]
  Either
  (-either [_ l->c _r->c] (l->c v))
  Functor
  ;; Left returns itself from fmap, fapply and bind, so (fapply (left :e) (right 1)) is (left :e).
  (-fmap [this _f] this)
  Applicative
  (-fapply [this _fa] this)
  Monad
  (-bind [this _a->mb] this)
  Bifunctor
  ;; Only f applies, so the value stays on the Left side.
  (-bimap [_ f _g] (Left. (f v)))
  Object
  (toString [_] (str "#Left[" (pr-str v) "]"))
  (hashCode [_] (clojure.lang.Murmur3/mixCollHash (hash 'hyperfiddle.ct.either/Left) (hash v)))
  (equals [_ other] (and (instance? Left other) (= v (.-v ^Left other)))))

(defmethod print-method Right [v ^java.io.Writer w] (.write w (.toString ^Object v)))
(defmethod print-method Left [v ^java.io.Writer w] (.write w (.toString ^Object v)))

(defn right "Right :: b -> Either a b" [b] (->Right b))
(defn left "Left :: a -> Either a b" [a] (->Left a))

;; True for any value implementing the protocol; in this namespace that is Left and Right.
(defn either?
  "True for a Left or a Right."
  [x] (satisfies? Either x))

(defn right? "isRight :: Either a b -> Bool" [x] (instance? Right x))
(defn left? "isLeft :: Either a b -> Bool" [x] (instance? Left x))

(defn either
  "either :: (a -> c) -> (b -> c) -> Either a b -> c
   https://hackage.haskell.org/package/base/docs/Data-Either.html#v:either
   Case analysis: apply l->c to a Left's value or r->c to a Right's value.

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [l->c...] ^{:curried true} [l->c r->c...] [l->c r->c e])}
  ([l->c] (fn ([r->c] (either l->c r->c)) ([r->c e] (either l->c r->c e))))
  ([l->c r->c] (fn [e] (either l->c r->c e)))
  ;; The full arity reorders arguments so the Either comes first for protocol dispatch.
  ([l->c r->c e] (-either e l->c r->c)))

;; Example: (from-right 0 (left :e)) is 0 and (from-right 0 (right 5)) is 5.
(defn from-right
  "fromRight :: b -> Either a b -> b
   https://hackage.haskell.org/package/base/docs/Data-Either.html#v:fromRight
   The Right value, or default for a Left."
  [default e] (-either e (fn [_] default) identity))

(defn from-left
  "fromLeft :: a -> Either a b -> a
   https://hackage.haskell.org/package/base/docs/Data-Either.html#v:fromLeft
   The Left value, or default for a Right."
  [default e] (-either e identity (fn [_] default)))

;; Keyed on the interface class that infer-applicative-context derives from the Either protocol.
(defmethod ap/-pure hyperfiddle.ct.either.Either [a] (->Right a))

;; A bind may switch branch, so any Either output is valid for an Either input.
(defmethod monad/valid-bind-return-value? Right [_ output] (either? output))
;; A Left's bind returns the Left itself, which always passes this check.
(defmethod monad/valid-bind-return-value? Left [_ output] (either? output))
