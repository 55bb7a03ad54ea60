;; Folds both slots of a two-slot value into one summary, with map entries as the instance defined
;; here. Each instance implements the protocol method, and the curried `bifoldMap` puts the two
;; mapping functions first. `bifold` and `bifoldl` are built on `bifoldMap`, and the law predicates
;; compare these functions against `bimap`. The `tests` forms check map-entry results such as
;; string joins and vector building.
(ns ^{:doc "Bifoldable \u2014 fold over both type parameters of a two-parameter type.
   https://hackage.haskell.org/package/base/docs/Data-Bifoldable.html

   In Haskell: class Bifoldable p where
     bifoldMap :: Monoid m => (a -> m) -> (b -> m) -> p a b -> m

   Bifoldable is to Bifunctor what Foldable is to Functor. Where Foldable
   collapses a single-parameter container into a monoidal summary, Bifoldable
   collapses a two-parameter type by mapping BOTH parameters to a monoid and
   combining the results.

   Laws:
     bifoldMap f g \u2261 bifold . bimap f g        \u2014 consistency with Bifunctor
     bifoldMap f g . bimap h i \u2261 bifoldMap (f . h) (g . i)  \u2014 composition

   Relationship to Foldable:
     For types that are both Bifoldable and Foldable, Foldable folds over the
     SECOND parameter only (matching Functor). Bifoldable gives access to both.
     Example: Either's Foldable folds Right values; Bifoldable folds both Left and Right.

   Instances in this file:   MapEntry (canonical product)
   Instances elsewhere:      CofreeF (cofree.cljc), Either (either.cljc)

   Not implemented:
     bifoldr, biList, biany, biall, biconcat, bielem, bimaximum, biminimum,
     bilength, binull \u2014 derived combinators analogous to Foldable's utilities.
     bitraverse_, bifor_, bisequenceA_ \u2014 effectful bi-folds (see bitraversable.cljc)."}
  hyperfiddle.ct.bifoldable
  (:require [hyperfiddle.ct.semigroup :refer [<>]]
            [hyperfiddle.ct.functor :refer [fmap]]
            [hyperfiddle.ct.bifunctor :refer [bimap]]
            [hyperfiddle.ct.foldable :refer [Foldable foldMap]]
            [hyperfiddle.ct.clojure-helpers :refer [curry]]
            [hyperfiddle.rcf :refer [tests]]))

(defprotocol Bifoldable
  "https://hackage.haskell.org/package/base/docs/Data-Bifoldable.html#t:Bifoldable
   Types with two type parameters that can both be folded into a monoidal summary.

   Law: bifoldMap f g ≡ bifold . bimap f g"
  (-bifoldMap [pab a->m b->m]
    "bifoldMap :: Monoid m => (a -> m) -> (b -> m) -> p a b -> m
     Map both type parameters to a monoid and combine."))

;; Takes the two functions before the structure so it can be partially applied, then reorders the
;; arguments into the protocol's structure-first order.
(curry (defn bifoldMap
  "bifoldMap :: (Bifoldable p, Monoid m) => (a -> m) -> (b -> m) -> p a b -> m
   https://hackage.haskell.org/package/base/docs/Data-Bifoldable.html#v:bifoldMap
   Map both type parameters to a monoid and combine the results.

   For non-empty structures, no monoid context is needed \u2014 the first mapped
   element is the accumulator. For structures where one side might be absent,
   the present side's result is returned directly (no mempty needed)."
  [a->m b->m pab]
  (-bifoldMap pab a->m b->m)))

(defn bifold
  "bifold :: (Bifoldable p, Monoid m) => p m m -> m
   https://hackage.haskell.org/package/base/docs/Data-Bifoldable.html#v:bifold
   Combine both sides when they're already monoidal values."
  [pab]
  ;; Uses `identity` on both sides, so both sides must already be combinable with `<>`.
  (bifoldMap identity identity pab))

(defn bifoldl
  "bifoldl :: Bifoldable p => (c -> a -> c) -> (c -> b -> c) -> c -> p a b -> c
   https://hackage.haskell.org/package/base/docs/Data-Bifoldable.html#v:bifoldl
   Left fold over both type parameters with an accumulator."
  [f g z pab]
  ;; Collects tagged pairs [[:a val] [:b val]] via bifoldMap, then
  ;; reduces them left-to-right, dispatching on the tag.
  (let [tagged (bifoldMap (fn [a] [[:a a]])
                          ;; Each side becomes a one-element vector of a tagged pair, so the monoid
                          ;; is vector concatenation and `f` and `g` need not return monoids. For
                          ;; `(pair :a :b)` this yields `[[:a :a] [:b :b]]`.
                          (fn [b] [[:b b]])
                          pab)]
    (reduce (fn [acc [tag val]]
              ;; Only `:a` and `:b` tags are produced above. Any other tag would throw, because the
              ;; `case` has no default.
              (case tag :a (f acc val) :b (g acc val)))
            z tagged)))

(extend-type clojure.lang.AMapEntry
  Bifoldable
  ;; The key is the left slot and the value is the right slot, joined key first with `<>`. For
  ;; `(pair 1 2)` with `str`, this gives `"1"` `<>` `"2"`, which is `"12"`.
  (-bifoldMap [entry a->m b->m] (<> (a->m (key entry)) (b->m (val entry)))))

(tests (bifoldl conj conj [] (clojure.lang.MapEntry/create :a :b)) := [:a :b])

;; ── Laws ─────────────────────────────────────────────────────────────────────

(defn identity-law
  "bifoldMap identity identity \u2261 bifold.
   When both sides are already monoidal, bifoldMap with id is bifold."
  [p] (= (bifoldMap identity identity p) (bifold p)))

;; Compares the two routes with `=`, so the results must be comparable by value.
(defn consistency-law
  "bifoldMap f g p = bifold (bimap f g p).
   bifoldMap is bifold composed with bimap."
  [f g p] (= (bifoldMap f g p) (bifold (bimap f g p))))

;; bifoldr, biList, biany, biall, biconcat, bielem, bimaximum, biminimum,
;; bilength, binull, bitraverse_, bifor_, bisequenceA_ — omitted

(defn- ^:no-doc pair [a b] (clojure.lang.MapEntry/create a b))

;; ── Tests ────────────────────────────────────────────────────────────────────

(tests
  ;; MapEntry
  (bifoldMap str str (pair 1 2)) := "12"
  ;; Both sides are strings, so `bifold` joins them in key-then-value order.
  (bifold (pair "hi" " there")) := "hi there"
  ;; The trace is `(conj [] :a)`, which gives `[:a]`, then `(conj [:a] :b)`, which gives `[:a :b]`.
  (bifoldl conj conj [] (pair :a :b)) := [:a :b])
