;; Defines the Bitraversable protocol with a curried bitraverse and bisequenceA, and instances for
;; map entries and both Either constructors. Each instance runs the side functions and rebuilds the
;; structure with liftA2 or fmap in whatever applicative those functions return, so no pure call
;; and no bound context is needed. Left and Right also get their Bifoldable instance here, each
;; using only the function for the side it holds.
(ns ^{:doc "Bitraversable \u2014 traverse both type parameters of a two-parameter type.
   https://hackage.haskell.org/package/base/docs/Data-Bitraversable.html

   In Haskell: class (Bifunctor t, Bifoldable t) => Bitraversable t where
     bitraverse :: Applicative f => (a -> f c) -> (b -> f d) -> t a b -> f (t c d)

   Bitraversable is to Bifunctor what Traversable is to Functor: each side
   gets its own effectful function, effects run left side first, and the
   structure is rebuilt inside the applicative with liftA2 or fmap, so no
   context is needed.

   Instances in this file: MapEntry (pair), Either; also Either's Bifoldable,
   which needs foldable.cljc (which itself needs either.cljc).
   Elsewhere: CofreeF (cofree.cljc)."}
  hyperfiddle.ct.bitraversable
  (:require [hyperfiddle.ct.functor :refer [fmap]]
            [hyperfiddle.ct.applicative :refer [liftA2]]
            [hyperfiddle.ct.bifoldable :refer [Bifoldable]]
            [hyperfiddle.ct.either :refer [right left]]
            [hyperfiddle.ct.pair :refer [pair]])
  (:import (hyperfiddle.ct.either Right Left)))

(defprotocol Bitraversable
  "https://hackage.haskell.org/package/base/docs/Data-Bitraversable.html#t:Bitraversable
   Minimal complete definition: -bitraverse."
  (-bitraverse [tab a->fc b->fd]
    "bitraverse :: Applicative f => (a -> f c) -> (b -> f d) -> t a b -> f (t c d)"))

(defn bitraverse
  "bitraverse :: (Bitraversable t, Applicative f) => (a -> f c) -> (b -> f d) -> t a b -> f (t c d)
   https://hackage.haskell.org/package/base/docs/Data-Bitraversable.html#v:bitraverse

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [a->fc...] ^{:curried true} [a->fc b->fd...] [a->fc b->fd tab])}
  ;; One argument returns a fn taking either b->fd alone or b->fd and the structure.
  ([a->fc] (fn ([b->fd] (bitraverse a->fc b->fd)) ([b->fd tab] (bitraverse a->fc b->fd tab))))
  ([a->fc b->fd] (fn [tab] (bitraverse a->fc b->fd tab)))
  ;; Protocol dispatch is on the structure, which is the last argument.
  ([a->fc b->fd tab] (-bitraverse tab a->fc b->fd)))

;; Example: a pair of [1 2] and [:a] gives a vector of two pairs, 1 with :a and 2 with :a.
(defn bisequenceA
  "bisequenceA :: (Bitraversable t, Applicative f) => t (f a) (f b) -> f (t a b)
   https://hackage.haskell.org/package/base/docs/Data-Bitraversable.html#v:bisequenceA"
  [tab] (bitraverse identity identity tab))

(extend-type #?(:clj clojure.lang.AMapEntry :cljs MapEntry)
  Bitraversable
  ;; The key's effect is combined before the value's, and liftA2 rebuilds the entry as a pair
  ;; inside the applicative.
  (-bitraverse [entry a->fc b->fd] (liftA2 pair (a->fc (key entry)) (b->fd (val entry)))))

;; Only the present side exists, so the other function is never called.
(extend-type Right
  Bifoldable
  ;; A Right holds only a b, so its summary is b->m of that value.
  (-bifoldMap [e _a->m b->m] (b->m (.-v ^Right e)))
  Bitraversable
  ;; If b->fd returns [1 2], the result is [(right 1) (right 2)].
  (-bitraverse [e _a->fc b->fd] (fmap right (b->fd (.-v ^Right e)))))

(extend-type Left
  Bifoldable
  (-bifoldMap [e a->m _b->m] (a->m (.-v ^Left e)))
  Bitraversable
  ;; The Left side is traversed with a->fc and rewrapped with left, so the branch stays Left.
  (-bitraverse [e a->fc _b->fd] (fmap left (a->fc (.-v ^Left e)))))
