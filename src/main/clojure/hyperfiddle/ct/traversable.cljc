;; traverse dispatches on the structure through -traverse. Vectors and seqs share traverse-seqable,
;; which folds the effects with liftA2. Just and Right map their one element's effect back into the
;; same constructor, and Nothing and Left hand themselves to pure without calling the function.
;; sequenceA is traverse with identity, and foldMap-via-traverse runs traverse in Const and reads
;; the result back with getConst.
(ns ^{:doc "Traversable \u2014 map each element to an effect and rebuild the structure inside it.
   https://hackage.haskell.org/package/base/docs/Data-Traversable.html

   In Haskell: class (Functor t, Foldable t) => Traversable t where
     traverse :: Applicative f => (a -> f b) -> t a -> f (t b)

   Effects run left to right and are combined with liftA2, so a non-empty
   structure needs no context: its first element's effect seeds the fold.
   Only an empty structure (or Nothing/Left, which hold no element) calls
   pure, which needs ap/*context* bound. Seqs come back as vectors.

   Laws:
     Identity:    (traverse ->Identity ta) = (->Identity ta)
     Composition: see compose.cljc

   Instances in this file: Vector, Seq, Maybe, Either.
   Elsewhere: RoseTree, CofreeF, CofreeT, Compose."}
  hyperfiddle.ct.traversable
  (:require [hyperfiddle.ct.functor :refer [Functor fmap]]
            [hyperfiddle.ct.foldable :refer [Foldable]]
            [hyperfiddle.ct.applicative :as ap :refer [pure liftA2]]
            [hyperfiddle.ct.const :refer [->Const getConst]]
            [hyperfiddle.ct.either :refer [right left]]
            [hyperfiddle.ct.maybe :refer [just from-just]]
            [hyperfiddle.ct.clojure-helpers :refer [ensure-superclass!]])
  (:import (hyperfiddle.ct.const Const)))

(defprotocol Traversable
  "https://hackage.haskell.org/package/base/docs/Data-Traversable.html#t:Traversable
   Minimal complete definition: -traverse."
  (-traverse [ta a->fb] "traverse :: Applicative f => (a -> f b) -> t a -> f (t b)"))

(ensure-superclass! Traversable Functor Foldable)

(defn traverse
  "traverse :: (Traversable t, Applicative f) => (a -> f b) -> t a -> f (t b)
   https://hackage.haskell.org/package/base/docs/Data-Traversable.html#v:traverse

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [a->fb...] [a->fb ta])}
  ;; With one argument it returns a function that waits for the structure.
  ([a->fb] (fn [ta] (traverse a->fb ta)))
  ([a->fb ta] (-traverse ta a->fb)))

(defn sequenceA
  "sequenceA :: (Traversable t, Applicative f) => t (f a) -> f (t a)
   https://hackage.haskell.org/package/base/docs/Data-Traversable.html#v:sequenceA
   Turn a structure of effects into one effect of the structure."
  [tfa] (traverse identity tfa))

(defn foldMap-via-traverse
  "foldMap f = getConst . traverse (Const . f)
   Foldable's foldMap derived from traverse in the Const applicative.
   Needs monoid/*context* bound when the structure may be empty."
  [a->m ta]
  ;; Binding Const as the applicative context lets pure build a Const. pure is reached only for an
  ;; empty structure or one that holds no element.
  (ap/with-context Const
    (getConst (traverse (comp ->Const a->m) ta))))

;; The first element's effect, mapped into a one-element vector, seeds the fold; each further effect
;; is appended with liftA2 conj.
(defn- traverse-seqable [ta a->fb]
  ;; seq of an empty vector or seq is nil, so empty input takes the pure branch and a non-empty one
  ;; never calls pure. For example, traversing [1 2] with just seeds Just [1] and then conj gives
  ;; Just [1 2].
  (if-let [s (seq ta)]
    (reduce (fn [acc a] (liftA2 conj acc (a->fb a)))
            (fmap vector (a->fb (first s)))
            (rest s))
    ;; The empty result is an empty vector inside the ambient applicative, even for seq input.
    (pure [])))

(extend-type #?(:clj clojure.lang.IPersistentVector :cljs PersistentVector)
  Traversable (-traverse [ta a->fb] (traverse-seqable ta a->fb)))
(extend-type #?(:clj clojure.lang.ISeq :cljs ISeq)
  Traversable (-traverse [ta a->fb] (traverse-seqable ta a->fb)))
#?(:clj (extend-type clojure.lang.PersistentList$EmptyList
          Traversable (-traverse [_ta _a->fb] (pure []))))
#?(:clj (extend-type clojure.lang.Cons
          Traversable (-traverse [ta a->fb] (traverse-seqable ta a->fb))))

;; The single element is unwrapped, its effect is computed, and just is mapped back over it inside
;; that effect.
(extend-type hyperfiddle.ct.maybe.Just
  Traversable (-traverse [ta a->fb] (fmap just (a->fb (from-just ta)))))
;; Nothing is wrapped in pure as it is, and a->fb never runs.
(extend-type hyperfiddle.ct.maybe.Nothing
  Traversable (-traverse [ta _a->fb] (pure ta)))

;; .-v is the value Right holds. A Left below goes through pure unchanged, just like Nothing.
(extend-type hyperfiddle.ct.either.Right
  Traversable (-traverse [ta a->fb] (fmap right (a->fb (.-v ^hyperfiddle.ct.either.Right ta)))))
(extend-type hyperfiddle.ct.either.Left
  Traversable (-traverse [ta _a->fb] (pure ta)))
