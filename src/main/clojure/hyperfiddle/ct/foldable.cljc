(ns ^{:doc "Foldable — collapse a structure into a summary value via a Monoid.
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html

   In Haskell: class Foldable t where
     foldMap :: Monoid m => (a -> m) -> t a -> m

   Convention: `t` is the type constructor (the container shape — list, tree,
   Maybe, Either e, etc.). `t a` is a container of `a` values. We use `t`
   (not `f`) because `f` is reserved for Functor/Applicative in Haskell,
   and Foldable doesn't require Functor. `ta` in parameter names = `t a`.

   Foldable captures the ability to process every element in a structure,
   accumulating results via a Monoid (Semigroup for non-empty, mempty for
   empty). It is the 'destruction' counterpart to Traversable's 'effectful
   construction'.

   Relationship to Traversable:
   Foldable is a superclass of Traversable in Haskell. Every Traversable is
   Foldable, because foldMap can be derived from traverse via the Const trick:
     foldMap f = getConst \u2218 traverse (Const \u2218 f)
   See hyperfiddle.ct.const for why this works.

   Relationship to fold-postorder (cofree.cljc):
   fold-postorder is a catamorphism — it preserves tree structure in its
   algebra ((a, Seq b) \u2192 b), folding bottom-up. foldMap is a FLAT monoid
   accumulation — it discards structure entirely, reducing to a single summary
   value. They are complementary, not redundant:
   - fold-postorder: 'rebuild the tree with a different node type'
   - foldMap: 'smash everything into one value'

   The empty-collection problem:
   In Haskell, foldMap f [] = mempty — the compiler infers which mempty from
   the return type constraint (Monoid m =>). Clojure has no return-type
   inference. Our solution:
   - Non-empty: reduce via Semigroup, starting from (a->m first-element).
     No context var needed — reduce handles it.
   - Empty ([], Nothing, Left): calls (mempty), which requires
     monoid/*context* to be bound. Same pattern as pure requiring
     ap/*context*. The caller is responsible for providing the monoidal
     context when the structure might be empty.

   Why reduce (left fold), not foldr (right fold):
   Haskell defines foldMap via foldr: foldMap f = foldr (mappend \u2218 f) mempty.
   We use reduce (= foldl') instead. Both give identical results because <>
   is associative (Semigroup law): (a <> b) <> c = a <> (b <> c). And in
   Clojure's strict evaluation model, left fold is preferred — right fold
   would build a thunk chain risking stack overflow on large collections."}
  hyperfiddle.ct.foldable
  (:refer-clojure :exclude [concat find])
  (:require [hyperfiddle.ct.semigroup :refer [<>]]
            [hyperfiddle.ct.monoid :as monoid :refer [mempty]]
            [hyperfiddle.ct.functor :refer [fmap]]
            [hyperfiddle.ct.either :refer [right left right? from-right]]
            [hyperfiddle.ct.maybe :refer [just nothing just? from-just list-to-maybe]]
            [hyperfiddle.ct.const :refer [->Const getConst]]
            [hyperfiddle.ct.function :refer [flip]]
            [hyperfiddle.ct.clojure-helpers :refer [curry]]
            [hyperfiddle.ct.applicative :as ap]
            [hyperfiddle.ct.monad :as monad]
            [hyperfiddle.rcf :refer [tests]])
  (:import (hyperfiddle.ct.either Right Left)
           (hyperfiddle.ct.maybe Just Nothing)
           (hyperfiddle.ct.const Const)))

;; -foldMap is the only method every Foldable type must have; toList builds on it when
;; FoldableToList is absent, so a type with just -foldMap still works with foldl, any, find and the
;; rest.
(defprotocol Foldable
  "https://hackage.haskell.org/package/base/docs/Data-Foldable.html
   Structures that can be collapsed into a summary value."
  (-foldMap [ta a->m]
    "foldMap :: (Foldable t, Monoid m) => (a -> m) -> t a -> m
     Map each element to a monoid and combine with <>.
     The minimal complete definition for Foldable."))

;; toList consults this protocol before its foldMap fallback, and every derived function that folds
;; via toList inherits its laziness or eagerness.
(defprotocol FoldableToList
  "Optional: override for lazy toList.
   In Haskell, toList is a separate Foldable class method because foldr is
   lazy. In strict Clojure, foldMap-based toList is eager (O(n) materialization).
   Implement this to return a non-chunked lazy seq, enabling true short-circuiting
   in any, all, elem, find, etc. Default fallback: (foldMap list).

   Relationship to ISeqable/seq:
   For most types (vectors, sets, lists), -toList ≈ unchunk ∘ seq — they
   produce the same elements. The two diverge for maps: seq yields MapEntries,
   -toList yields values only (consistent with Functor, which maps over values).
   The unchunking is an implementation concern: Clojure's chunked seqs evaluate
   32 elements at a time, defeating short-circuiting in derived functions."
  (-toList [ta]
    "Return Foldable elements as a non-chunked lazy seq."))

;; Only elem checks this protocol; without it elem runs a short-circuiting left fold.
(defprotocol FoldableElem
  "Optional: O(1) membership for set-like types.
   Default fallback: O(n) scan via toList."
  (-elem [ta x]
    "Test if x is an element of the structure."))

;; foldl and foldl1 check this protocol, so it decides the cost of every function built on foldl:
;; length, elem, find, any, all, sum, product, traverse_ and the min/max family.
(defprotocol FoldableFoldl
  "Optional: direct left fold, bypasses toList indirection.
   In Haskell, foldl' is a class method so types can override it.
   Implement this for types where Clojure's reduce is cheaper than
   materializing a lazy seq via toList. Default fallback: (reduce f z (toList ta))."
  (-foldl [ta f z]
    "Left-associative fold over the Foldable's elements."))

;; Only foldr checks this protocol; foldr1 and foldrM go straight to rseq or a reversed toList.
(defprotocol FoldableFoldr
  "Optional: direct right fold, bypasses toList + reverse.
   Useful for types with efficient right-to-left iteration (e.g., vectors via rseq).
   Default fallback: (reduce (flip f) z (reverse (toList ta)))."
  (-foldr [ta f z]
    "Right-associative fold over the Foldable's elements."))

;; Only null checks this protocol; without it null materializes the first element of toList.
(defprotocol FoldableNull
  "Optional: O(1) emptiness check.
   In Haskell, null is a class method with a default impl via foldr.
   Implement this for types that can answer emptiness without iterating.
   Default fallback: (empty? (toList ta))."
  (-null [ta]
    "True if the structure contains no elements."))

(defn foldMap
  "foldMap :: Monoid m => (a -> m) -> t a -> m
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:foldMap
   Map each element of the structure to a monoid, and combine with <>.
   For empty structures, calls (mempty) — requires monoid/*context* to be bound.

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [a->m...] [a->m ta])}
  ;; Dispatches on the structure, not on the function, so the type of ta picks the implementation;
  ;; for an empty ta the result comes from (mempty), which fails unless a monoid context is bound.
  ([a->m ta] (-foldMap ta a->m))
  ;; Curried form: (foldMap f) returns a function waiting for the structure.
  ([a->m] (partial foldMap a->m)))

(defn fold
  "fold :: Monoid m => t m -> m — collapse a structure of monoids.
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:fold
   Equivalent to (foldMap identity). Elements must be Semigroups.
   For empty structures, calls (mempty) — requires monoid/*context* to be bound."
  [ta] (foldMap identity ta))

;; Builds one cons cell per realized step, so walking the result forces exactly one element of the
;; source at a time instead of a chunk of up to 32.
(defn- unchunk
  "Non-chunked lazy seq — element-at-a-time iteration.
   Clojure's chunked seqs evaluate 32 elements at a time, defeating
   short-circuiting in any, all, elem, find, etc. This ensures true
   O(1) early exit."
  [s]
  (lazy-seq
   ;; Ends the seq when the remaining input is empty; seq also turns an empty collection into nil
   ;; so the when-let stops.
   (when-let [s1 (seq s)]
     ;; The recursive call sits inside lazy-seq, so it does not grow the stack and runs only when
     ;; the next element is asked for.
     (cons (first s1) (unchunk (rest s1))))))

(defn toList
  "toList :: Foldable t => t a -> [a]
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:toList
   Flatten a Foldable into a non-chunked lazy seq. Enables true short-circuiting
   in derived functions (any, all, elem, find, etc.).
   Always works — empty structures return () without requiring monoid/*context*.
   Types implementing FoldableToList get lazy iteration; others fall back
   to (foldMap list) which is eager but correct."
  [ta]
  ;; Types with a lazy -toList skip the foldMap path and its dynamic binding entirely.
  (if (satisfies? FoldableToList ta)
    (-toList ta)
    ;; The list monoid is bound here so that empty fallbacks such as Nothing, Left or Const, whose
    ;; -foldMap calls (mempty), yield that monoid's identity instead of needing a caller-bound
    ;; context.
    (binding [monoid/*context* (monoid/infer-monoidal-context ())
              monoid/*context-value* ()]
      ;; Wrapping each element with list makes every piece a one-element list, and <> joins them;
      ;; for (just 5) this yields (5).
      (foldMap list ta))))

(defn foldl
  "foldl :: Foldable t => (b -> a -> b) -> b -> t a -> b
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:foldl
   Left-associative fold. In Clojure, reduce IS foldl — this is the natural fold.
   Types implementing FoldableFoldl get direct reduce (no toList overhead).

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [f...] ^{:curried true} [f z...] [f z ta])}
  ([f z ta]
   ;; A direct -foldl avoids building the element seq; for vectors it is a plain reduce.
   (if (satisfies? FoldableFoldl ta)
     (-foldl ta f z)
     ;; reduce honours reduced, so a step function returning (reduced v) stops early, and because
     ;; toList is unchunked no extra elements are forced.
     (reduce f z (toList ta))))
  ;; Curried forms: each missing trailing argument returns a partial waiting for it.
  ([f z] (partial foldl f z))
  ([f] (partial foldl f)))

;; The elements of ta, last first. rseq gives a reverse walk without copying for reversible
;; collections; other structures, and sorted maps, whose rseq yields entries, not values, are
;; materialized by toList and reversed, which is O(n) and realizes every element.
(defn- elements-reversed [ta]
  (if (and (reversible? ta) (not (map? ta))) (rseq ta) (reverse (toList ta))))

(defn foldr
  "foldr :: Foldable t => (a -> b -> b) -> b -> t a -> b
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:foldr
   Right-associative fold. Processes elements right-to-left.
   Types implementing FoldableFoldr get direct right fold.
   Default: rseq (O(1)) for reversible types (vectors) other than maps, reverse (O(n)) otherwise.

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [f...] ^{:curried true} [f z...] [f z ta])}
  ([f z ta]
   ;; Only vectors, map entries and the Either/Maybe/Const types extend FoldableFoldr here;
   ;; everything else takes the branch below.
   (if (satisfies? FoldableFoldr ta)
     (-foldr ta f z)
     (let [xs (elements-reversed ta)]
       ;; flip turns (f x acc) into a left-fold step; for f = list, z = :z and [1 2], this gives
       ;; (list 1 (list 2 :z)).
       (reduce (flip f) z xs))))
  ([f z] (partial foldr f z))
  ([f] (partial foldr f)))

(def ^{:doc "foldl' :: Foldable t => (b -> a -> b) -> b -> t a -> b
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:foldl-39-
   Strict left fold. Identical to foldl — Clojure is already strict."}
  foldl' foldl)
(def ^{:doc "foldr' :: Foldable t => (a -> b -> b) -> b -> t a -> b
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:foldr-39-
   Strict right fold. Identical to foldr — Clojure is already strict."}
  foldr' foldr)
(def ^{:doc "foldMap' :: (Foldable t, Monoid m) => (a -> m) -> t a -> m
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:foldMap-39-
   Strict foldMap. Identical to foldMap — Clojure is already strict."}
  foldMap' foldMap)

(defn foldl1
  "foldl1 :: Foldable t => (a -> a -> a) -> t a -> a
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:foldl1
   Left fold with no initial value — uses first element as accumulator.
   Throws on empty structures (no Monoid constraint, can't produce a value from nothing).

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [f...] [f ta])}
  ;; The accumulator is seeded with a fresh sentinel because the optional -foldl takes no seedless
  ;; form; the first call swaps the sentinel for the first element.
  ([f ta]
   (if (satisfies? FoldableFoldl ta)
     (let [sentinel (Object.)
           result (-foldl ta (fn [acc x] (if (identical? acc sentinel) x (f acc x))) sentinel)]
       ;; If the step function never ran, the sentinel comes back unchanged, which is how an empty
       ;; structure is detected.
       (if (identical? result sentinel)
         (throw (ex-info "foldl1: empty structure" {}))
         result))
     (let [xs (toList ta)]
       ;; seq is called on the unchunked toList, so only the first element is forced to test
       ;; emptiness.
       (if (not (seq xs))
         (throw (ex-info "foldl1: empty structure" {}))
         ;; Two-argument reduce uses the first element as the seed; for f = - and (10 3 2), this is
         ;; (- (- 10 3) 2) = 5.
         (reduce f xs)))))
  ([f] (partial foldl1 f)))

(defn foldr1
  "foldr1 :: Foldable t => (a -> a -> a) -> t a -> a
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:foldr1
   Right fold with no initial value — uses last element as accumulator.
   Throws on empty structures.

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [f...] [f ta])}
  ([f ta]
   ;; Reversed order plus two-argument reduce makes the last element the seed.
   (let [xs (elements-reversed ta)]
     (if (seq xs)
       ;; With f = - and [10 3 2], xs is (2 3 10); the steps are (- 3 2) = 1, then (- 10 1) = 9,
       ;; which is 10 - (3 - 2).
       (reduce (flip f) xs)
       (throw (ex-info "foldr1: empty structure" {})))))
  ([f] (partial foldr1 f)))

(defn null
  "null :: Foldable t => t a -> Bool
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:null
   Test whether the structure is empty.
   Types implementing FoldableNull get O(1) check."
  [ta]
  ;; The fallback forces at most one element of toList, since the seq is unchunked.
  (if (satisfies? FoldableNull ta)
    (-null ta)
    (empty? (toList ta))))

(defn length
  "length :: Foldable t => t a -> Int
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:length
   Returns the number of elements in the structure.
   O(1) for types satisfying counted? (vectors, maps, sets).
   Records are excluded from the fast path because counted? counts fields,
   not Foldable elements."
  [ta]
  ;; Plain maps, vectors and sets answer count in constant time; lazy seqs are not counted? and go
  ;; through the fold.
  (if (and (counted? ta) (not (record? ta)))
    (count ta)
    ;; Counts by ignoring each element; for (just 7) the single -foldl step gives 1, for nothing it
    ;; gives 0.
    (foldl (fn [n _] (inc n)) 0 ta)))

(defn elem
  "elem :: (Foldable t, Eq a) => a -> t a -> Bool
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:elem
   Does the element occur in the structure? Uses = for equality.

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [x...] [x ta])}
  ([x ta]
   (if (satisfies? FoldableElem ta)
     (-elem ta x)
     ;; The step ignores the accumulator and returns false until a match; unreduced matters for
     ;; single-element types such as Just, whose -foldl calls f directly and so can hand back the
     ;; Reduced wrapper that reduce would have removed.
     (boolean (unreduced (foldl (fn [_ y] (if (= x y) (reduced true) false)) false ta)))))
  ([x] (partial elem x)))

(defn notElem
  "notElem :: (Foldable t, Eq a) => a -> t a -> Bool
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:notElem
   Negation of elem.

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [x...] [x ta])}
  ([x ta] (not (elem x ta)))
  ([x] (partial notElem x)))

(defn find
  "find :: Foldable t => (a -> Bool) -> t a -> Maybe a
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:find
   The first element matching the predicate, or nothing.

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [p...] [p ta])}
  ([p ta]
   (unreduced
    ;; The seed and each non-matching step return nothing, so an empty structure or no match both
    ;; yield nothing; the first match stops the fold with (just x).
    (foldl (fn [_ x] (if (p x) (reduced (just x)) nothing)) nothing ta)))
  ([p] (partial find p)))

(defn any
  "any :: Foldable t => (a -> Bool) -> t a -> Bool
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:any
   Does any element satisfy the predicate? Short-circuits on first match.

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [p...] [p ta])}
  ([p ta]
   ;; boolean turns any truthy predicate result into true or false; an empty structure keeps the
   ;; seed false.
   (boolean
    (unreduced
     (foldl (fn [_ x] (if (p x) (reduced true) false)) false ta))))
  ([p] (partial any p)))

(defn all
  "all :: Foldable t => (a -> Bool) -> t a -> Bool
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:all
   Do all elements satisfy the predicate? Short-circuits on first failure.

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [p...] [p ta])}
  ([p ta]
   ;; Seeded with true, so an empty structure gives true; the first failing element stops the fold
   ;; with false.
   (unreduced
    (foldl (fn [_ x] (if (p x) true (reduced false))) true ta)))
  ([p] (partial all p)))

(defn fold-and
  "and :: Foldable t => t Bool -> Bool
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:and
   Conjunction of a structure of booleans. Short-circuits on false.
   Named fold-and (not and) to avoid shadowing clojure.core/and macro."
  [ta] (all identity ta))

(defn fold-or
  "or :: Foldable t => t Bool -> Bool
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:or
   Disjunction of a structure of booleans. Short-circuits on true.
   Named fold-or (not or) to avoid shadowing clojure.core/or macro."
  [ta] (any identity ta))

(defn sum
  "sum :: (Foldable t, Num a) => t a -> a
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:sum
   Sum of the elements."
  [ta] (foldl + 0 ta))

(defn product
  "product :: (Foldable t, Num a) => t a -> a
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:product
   Product of the elements."
  [ta] (foldl * 1 ta))

(defn maximum
  "maximum :: (Foldable t, Ord a) => t a -> a
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:maximum
   Largest element. Throws on empty structures."
  [ta] (foldl1 max ta))

(defn minimum
  "minimum :: (Foldable t, Ord a) => t a -> a
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:minimum
   Smallest element. Throws on empty structures."
  [ta] (foldl1 min ta))

(defn maximumBy
  "maximumBy :: Foldable t => (a -> a -> Ordering) -> t a -> a
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:maximumBy
   Largest element by a comparator function. Throws on empty.
   cmp returns negative / zero / positive (like Clojure's compare).
   On equal elements, keeps the later (rightmost) — matches Clojure conventions
   (e.g., merge keeps the last value on key conflict).

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [cmp...] [cmp ta])}
  ;; The earlier value a survives only when cmp says it is strictly greater, so on a tie b, the
  ;; later element, wins; with compare on [1 3 3] the last 3 is returned.
  ([cmp ta] (foldl1 (fn [a b] (if (pos? (cmp a b)) a b)) ta))
  ([cmp] (partial maximumBy cmp)))

(defn minimumBy
  "minimumBy :: Foldable t => (a -> a -> Ordering) -> t a -> a
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:minimumBy
   Smallest element by a comparator function. Throws on empty.
   cmp returns negative / zero / positive (like Clojure's compare).
   On equal elements, keeps the later (rightmost) — matches Clojure conventions
   (e.g., merge keeps the last value on key conflict).

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [cmp...] [cmp ta])}
  ;; a survives only when strictly smaller, so ties go to the later element.
  ([cmp ta] (foldl1 (fn [a b] (if (neg? (cmp a b)) a b)) ta))
  ([cmp] (partial minimumBy cmp)))

(defn concat
  "concat :: Foldable t => t [a] -> [a]
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:concat
   Flatten a Foldable of lists into a single list."
  [ta]
  ;; Binding the list monoid here lets an empty outer structure return that monoid's identity
  ;; instead of failing for lack of a context.
  (binding [monoid/*context* (monoid/infer-monoidal-context ())
            monoid/*context-value* ()]
    ;; fold joins the inner lists with <>, so [[1 2] [3]] becomes the joined sequence of 1, 2, 3.
    (fold ta)))

(defn concatMap
  "concatMap :: Foldable t => (a -> [b]) -> t a -> [b]
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:concatMap
   Map a function over the elements and concatenate the resulting lists.

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [f...] [f ta])}
  ([f ta]
   ;; Same list binding as concat, so mapping over an empty structure still returns a value.
   (binding [monoid/*context* (monoid/infer-monoidal-context ())
             monoid/*context-value* ()]
     ;; f must return a list-like value for each element; foldMap joins these with <>.
     (foldMap f ta)))
  ([f] (partial concatMap f)))

(defn traverse_
  "traverse_ :: (Foldable t, Applicative f) => (a -> f b) -> t a -> f ()
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:traverse_
   Map each element to an action, evaluate actions left-to-right, discard results.
   Requires ap/*context* to be bound.

   Example (Either — all succeed, result discarded):
     (ap/with-context Either
       (traverse_ (fn [x] (right (inc x))) [1 2 3]))
     ;=> (right nil)

   Example (collecting effects via Const — accumulate a log):
     (ap/with-context Const
       (monoid/with-context []
         (traverse_ (fn [x] (->Const [x])) [1 2 3])))
     ;=> (->Const [1 2 3])   — effects accumulated, value discarded

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [a->fb...] [a->fb ta])}
  ([a->fb ta]
   ;; ap/<* keeps the left value and sequences the right action's effect, so effects run left to
   ;; right while every result of a->fb is dropped.
   (foldl (fn [acc a] (ap/<* acc (a->fb a)))
         (ap/pure nil)
         ta))
  ([a->fb] (partial traverse_ a->fb)))

(defn for_
  "for_ :: (Foldable t, Applicative f) => t a -> (a -> f b) -> f ()
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:for_
   Flipped traverse_.

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [ta...] [ta a->fb])}
  ;; Only the argument order differs from traverse_.
  ([ta a->fb] (traverse_ a->fb ta))
  ;; The curried form takes the structure first and returns a function of the action, the reverse
  ;; of traverse_.
  ([ta] (fn [a->fb] (for_ ta a->fb))))

(defn sequenceA_
  "sequenceA_ :: (Foldable t, Applicative f) => t (f a) -> f ()
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:sequenceA_
   Evaluate each action in the structure left-to-right, discard results.
   Requires ap/*context* to be bound."
  [tfa] (traverse_ identity tfa))

(def ^{:doc "mapM_ :: (Foldable t, Monad m) => (a -> m b) -> t a -> m ()
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:mapM_
   Alias for traverse_ (since AMP, every Monad is an Applicative)."}
  mapM_ traverse_)
(def ^{:doc "forM_ :: (Foldable t, Monad m) => t a -> (a -> m b) -> m ()
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:forM_
   Alias for for_ (since AMP, every Monad is an Applicative)."}
  forM_ for_)
(def ^{:doc "sequence_ :: (Foldable t, Monad m) => t (m a) -> m ()
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:sequence_
   Alias for sequenceA_ (since AMP, every Monad is an Applicative)."}
  sequence_ sequenceA_)

(defn foldlM
  "foldlM :: (Foldable t, Monad m) => (b -> a -> m b) -> b -> t a -> m b
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:foldlM
   Monadic left fold. Chains f through bind, threading state left-to-right.
   Requires ap/*context* to be bound (every Monad is an Applicative).

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [f...] ^{:curried true} [f z...] [f z ta])}
  ([f z ta]
   ;; Each step binds the previous monadic accumulator and calls f with the unwrapped value and the
   ;; next element; assuming pure wraps 0, with f = (fn [acc x] (just (+ acc x))) over [1 2] the
   ;; steps give (just 1) then (just 3).
   (reduce (fn [mz a] (monad/>>= mz (fn [z'] (f z' a))))
           (ap/pure z)
           ;; toList keeps elements in left-to-right order.
           (toList ta)))
  ([f z] (partial foldlM f z))
  ([f] (partial foldlM f)))

(defn foldrM
  "foldrM :: (Foldable t, Monad m) => (a -> b -> m b) -> b -> t a -> m b
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:foldrM
   Monadic right fold. Like foldlM but processes elements right-to-left.
   Requires ap/*context* to be bound.

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [f...] ^{:curried true} [f z...] [f z ta])}
  ([f z ta]
   ;; The element comes first and the accumulator second in the call to f, matching the right-fold
   ;; signature.
   (reduce (fn [mz a] (monad/>>= mz (fn [z'] (f a z'))))
           (ap/pure z)
           ;; Reversing makes the last element the first to be combined with z, giving a right fold
           ;; built from a left reduce.
           (elements-reversed ta)))
  ([f z] (partial foldrM f z))
  ([f] (partial foldrM f)))

(defn- foldMap-seq [ta a->m]
  ;; A non-empty seq seeds reduce with the mapped first element, so mempty is needed only when seq
  ;; returns nil.
  (if-let [s (seq ta)]
    ;; <> joins left to right; associativity makes this equal the right-nested Haskell definition.
    (reduce (fn [acc x] (<> acc (a->m x)))
            (a->m (first s))
            (rest s))
    (mempty)))

(defn- foldMap-map [ta a->m]
  ;; Checked up front because reduce-kv on an empty map would return the sentinel itself.
  (if (empty? ta)
    (mempty)
    ;; reduce-kv has no seedless form, so a fresh sentinel marks the first step, which takes the
    ;; mapped value as is.
    (let [sentinel (Object.)]
      ;; Keys are ignored; only values are mapped and combined.
      (reduce-kv (fn [acc _k v]
                   (let [mv (a->m v)]
                     (if (identical? acc sentinel) mv (<> acc mv))))
                 sentinel
                 ta))))

(defn- foldMap-set [ta a->m]
  ;; Same shape as the seq case: mapped first element as seed, mempty only when empty.
  (if-let [s (seq ta)]
    ;; Set iteration order is whatever seq gives, so a non-commutative monoid can give
    ;; order-dependent results.
    (reduce (fn [acc x] (<> acc (a->m x)))
            (a->m (first s))
            (rest s))
    (mempty)))

(extend-type #?(:clj clojure.lang.ISeq :cljs cljs.core/ISeq)
  Foldable
  ;; Covers lazy seqs and lists, which may be empty, so the helper checks seq first.
  (-foldMap [ta a->m] (foldMap-seq ta a->m)))

(extend-type #?(:clj clojure.lang.PersistentList$EmptyList :cljs cljs.core/EmptyList)
  Foldable
  ;; The empty list has no elements, so it always needs a bound monoid context.
  (-foldMap [_ta _a->m] (mempty)))

(extend-type #?(:clj clojure.lang.Cons :cljs cljs.core/Cons)
  Foldable
  ;; A Cons always has a first element, so no empty check is needed.
  (-foldMap [ta a->m]
    (reduce (fn [acc x] (<> acc (a->m x)))
            (a->m (first ta))
            (rest ta))))

(extend-type #?(:clj clojure.lang.IPersistentVector :cljs cljs.core/PersistentVector)
  Foldable
  (-foldMap [ta a->m]
    ;; Vectors are counted, so emptiness is checked in constant time before indexing.
    (if (zero? (count ta))
      (mempty)
      (reduce (fn [acc x] (<> acc (a->m x)))
              (a->m (nth ta 0))
              ;; subvec shares the vector's storage, so dropping the first element does not copy
              ;; the rest.
              (subvec ta 1)))))

(extend-type #?(:clj clojure.lang.IPersistentMap :cljs cljs.core/PersistentHashMap)
  Foldable
  ;; Maps fold over their values only.
  (-foldMap [ta a->m] (foldMap-map ta a->m)))

(extend-type #?(:clj clojure.lang.IPersistentSet :cljs cljs.core/PersistentHashSet)
  Foldable
  ;; Sets fold over their members.
  (-foldMap [ta a->m] (foldMap-set ta a->m)))

(extend-type #?(:clj clojure.lang.AMapEntry :cljs cljs.core/MapEntry)
  Foldable
  ;; A map entry holds exactly one element, its value; the key is treated as shape.
  (-foldMap [ta a->m] (a->m (val ta))))

(extend-type #?(:clj clojure.lang.Delay :cljs cljs.core/Delay)
  Foldable
  ;; force realizes the delay on the first fold, and the single value is mapped.
  (-foldMap [ta a->m] (a->m (force ta))))

(extend-type #?(:clj  hyperfiddle.ct.either.Right
                :cljs hyperfiddle.ct.either/Right)
  Foldable
  ;; A Right holds one element; nil is only the default from-right would use for a Left.
  (-foldMap [ta a->m] (a->m (from-right nil ta))))

(extend-type #?(:clj  hyperfiddle.ct.either.Left
                :cljs hyperfiddle.ct.either/Left)
  Foldable
  ;; A Left holds no elements, so it always needs a bound monoid context.
  (-foldMap [_ta _a->m] (mempty)))

(extend-type #?(:clj  hyperfiddle.ct.maybe.Just
                :cljs hyperfiddle.ct.maybe/Just)
  Foldable
  ;; A Just holds exactly one element.
  (-foldMap [ta a->m] (a->m (from-just ta))))

(extend-type #?(:clj  hyperfiddle.ct.maybe.Nothing
                :cljs hyperfiddle.ct.maybe/Nothing)
  Foldable
  ;; Nothing holds no elements.
  (-foldMap [_ta _a->m] (mempty)))

(extend-type #?(:clj  hyperfiddle.ct.const.Const
                :cljs hyperfiddle.ct.const/Const)
  Foldable
  ;; Const carries its value as shape, not as an element, so it folds to mempty.
  (-foldMap [_ta _a->m] (mempty)))

;; ---------------------------------------------------------------------------
;; FoldableToList — optional: override for lazy toList
;; ---------------------------------------------------------------------------

(defn- toList-seq [ta] (unchunk ta))
(defn- toList-map [ta]
  ;; Records fall back to the foldMap path.
  ;; Plain maps: values only — consistent with Functor convention.
  (if (record? ta)
    ;; Binds the list monoid for the same reason as toList, so a record's fields are gathered into
    ;; a seq without a caller-bound context.
    (binding [monoid/*context* (monoid/infer-monoidal-context ())
              monoid/*context-value* ()]
      (foldMap list ta))
    ;; vals returns nil for an empty map, and unchunk turns that into an empty lazy seq.
    (unchunk (vals ta))))
;; seq on an empty set is nil, which unchunk turns into an empty seq.
(defn- toList-set [ta] (unchunk (seq ta)))

(extend-type #?(:clj clojure.lang.ISeq :cljs cljs.core/ISeq)
  FoldableToList (-toList [ta] (toList-seq ta)))
(extend-type #?(:clj clojure.lang.PersistentList$EmptyList :cljs cljs.core/EmptyList)
  FoldableToList (-toList [_ta] ()))
(extend-type #?(:clj clojure.lang.Cons :cljs cljs.core/Cons)
  FoldableToList (-toList [ta] (toList-seq ta)))
(extend-type #?(:clj clojure.lang.IPersistentVector :cljs cljs.core/PersistentVector)
  FoldableToList (-toList [ta] (unchunk (seq ta))))
(extend-type #?(:clj clojure.lang.IPersistentMap :cljs cljs.core/PersistentHashMap)
  FoldableToList (-toList [ta] (toList-map ta)))
(extend-type #?(:clj clojure.lang.IPersistentSet :cljs cljs.core/PersistentHashSet)
  FoldableToList (-toList [ta] (toList-set ta)))
(extend-type #?(:clj clojure.lang.AMapEntry :cljs cljs.core/MapEntry)
  FoldableToList (-toList [ta] (list (val ta))))

;; ---------------------------------------------------------------------------
;; FoldableElem — optional: O(1) membership for set-like types
;; ---------------------------------------------------------------------------

(extend-type #?(:clj clojure.lang.IPersistentSet :cljs cljs.core/PersistentHashSet)
  FoldableElem (-elem [ta x] (contains? ta x)))

;; ---------------------------------------------------------------------------
;; FoldableFoldl — optional: direct left fold, bypasses toList indirection
;; ---------------------------------------------------------------------------

(defn- foldl-seq [ta f z] (reduce f z ta))
;; Plain maps reduce over entries and pass only the value to f; {:a 1 :b 2} with + and 0 gives 3.
(defn- foldl-map [ta f z]
  ;; Plain maps: fold over values — consistent with Functor convention.
  (if (record? ta)
    ;; Records go through toList, which walks their fields via foldMap.
    (reduce f z (toList ta))
    (reduce (fn [acc e] (f acc (val e))) z ta)))
;; reduce on a set visits every member once, in the set's seq order.
(defn- foldl-set [ta f z] (reduce f z ta))

(extend-type #?(:clj clojure.lang.ISeq :cljs cljs.core/ISeq)
  FoldableFoldl (-foldl [ta f z] (foldl-seq ta f z)))
(extend-type #?(:clj clojure.lang.PersistentList$EmptyList :cljs cljs.core/EmptyList)
  FoldableFoldl (-foldl [_ta _f z] z))
(extend-type #?(:clj clojure.lang.Cons :cljs cljs.core/Cons)
  FoldableFoldl (-foldl [ta f z] (foldl-seq ta f z)))
(extend-type #?(:clj clojure.lang.IPersistentVector :cljs cljs.core/PersistentVector)
  FoldableFoldl (-foldl [ta f z] (reduce f z ta)))
(extend-type #?(:clj clojure.lang.IPersistentMap :cljs cljs.core/PersistentHashMap)
  FoldableFoldl (-foldl [ta f z] (foldl-map ta f z)))
(extend-type #?(:clj clojure.lang.IPersistentSet :cljs cljs.core/PersistentHashSet)
  FoldableFoldl (-foldl [ta f z] (foldl-set ta f z)))
(extend-type #?(:clj clojure.lang.AMapEntry :cljs cljs.core/MapEntry)
  FoldableFoldl (-foldl [ta f z] (f z (val ta))))
(extend-type #?(:clj  hyperfiddle.ct.either.Right
                :cljs hyperfiddle.ct.either/Right)
  FoldableFoldl (-foldl [ta f z] (f z (from-right nil ta))))
(extend-type #?(:clj  hyperfiddle.ct.either.Left
                :cljs hyperfiddle.ct.either/Left)
  FoldableFoldl (-foldl [_ta _f z] z))
(extend-type #?(:clj  hyperfiddle.ct.maybe.Just
                :cljs hyperfiddle.ct.maybe/Just)
  FoldableFoldl (-foldl [ta f z] (f z (from-just ta))))
(extend-type #?(:clj  hyperfiddle.ct.maybe.Nothing
                :cljs hyperfiddle.ct.maybe/Nothing)
  FoldableFoldl (-foldl [_ta _f z] z))
(extend-type #?(:clj  hyperfiddle.ct.const.Const
                :cljs hyperfiddle.ct.const/Const)
  FoldableFoldl (-foldl [_ta _f z] z))

;; ---------------------------------------------------------------------------
;; FoldableFoldr — optional: direct right fold, bypasses toList + reverse
;; ---------------------------------------------------------------------------

(extend-type #?(:clj clojure.lang.IPersistentVector :cljs cljs.core/PersistentVector)
  FoldableFoldr
  ;; rseq on a vector walks backward without copying; flip lets the left reduce apply f with the
  ;; element first.
  (-foldr [ta f z] (reduce (flip f) z (rseq ta))))

(extend-type #?(:clj  clojure.lang.AMapEntry :cljs cljs.core/MapEntry)
  FoldableFoldr
  ;; A map entry's single value is combined with z exactly once.
  (-foldr [ta f z] (f (val ta) z)))

(extend-type #?(:clj  hyperfiddle.ct.either.Right
                :cljs hyperfiddle.ct.either/Right)
  FoldableFoldr
  ;; One element, so the right fold is a single call of f.
  (-foldr [ta f z] (f (from-right nil ta) z)))

(extend-type #?(:clj  hyperfiddle.ct.either.Left
                :cljs hyperfiddle.ct.either/Left)
  FoldableFoldr
  ;; A Left contributes nothing, leaving the seed unchanged.
  (-foldr [_ta _f z] z))

(extend-type #?(:clj  hyperfiddle.ct.maybe.Just
                :cljs hyperfiddle.ct.maybe/Just)
  FoldableFoldr
  ;; One element, so a single call of f.
  (-foldr [ta f z] (f (from-just ta) z)))

(extend-type #?(:clj  hyperfiddle.ct.maybe.Nothing
                :cljs hyperfiddle.ct.maybe/Nothing)
  FoldableFoldr
  ;; Nothing contributes nothing, leaving the seed unchanged.
  (-foldr [_ta _f z] z))

(extend-type #?(:clj  hyperfiddle.ct.const.Const
                :cljs hyperfiddle.ct.const/Const)
  FoldableFoldr
  ;; Const holds no elements, so the seed comes back unchanged.
  (-foldr [_ta _f z] z))

;; ---------------------------------------------------------------------------
;; FoldableNull — optional: O(1) emptiness check
;; ---------------------------------------------------------------------------

(defn- null-seq [ta] (nil? (seq ta)))
;; The plain-map branch relies on a map holding one value per key, so a zero count means no values.
(defn- null-map [ta]
  ;; Records: count counts fields, not the meaningful values — fall through to toList.
  ;; Plain maps: check values, consistent with Foldable convention.
  (if (record? ta) (empty? (toList ta))
      ;; count is constant time for persistent maps.
      (zero? (count ta))))
;; Persistent sets are counted, so this does not iterate.
(defn- null-set [ta] (zero? (count ta)))

(extend-type #?(:clj clojure.lang.ISeq :cljs cljs.core/ISeq)
  FoldableNull (-null [ta] (null-seq ta)))
(extend-type #?(:clj clojure.lang.PersistentList$EmptyList :cljs cljs.core/EmptyList)
  FoldableNull (-null [_ta] true))
(extend-type #?(:clj clojure.lang.Cons :cljs cljs.core/Cons)
  FoldableNull (-null [_ta] false))
(extend-type #?(:clj clojure.lang.IPersistentVector :cljs cljs.core/PersistentVector)
  FoldableNull (-null [ta] (zero? (count ta))))
(extend-type #?(:clj clojure.lang.IPersistentMap :cljs cljs.core/PersistentHashMap)
  FoldableNull (-null [ta] (null-map ta)))
(extend-type #?(:clj clojure.lang.IPersistentSet :cljs cljs.core/PersistentHashSet)
  FoldableNull (-null [ta] (null-set ta)))
(extend-type #?(:clj clojure.lang.AMapEntry :cljs cljs.core/MapEntry)
  FoldableNull (-null [_ta] false))
(extend-type #?(:clj  hyperfiddle.ct.either.Right
                :cljs hyperfiddle.ct.either/Right)
  FoldableNull (-null [_ta] false))
(extend-type #?(:clj  hyperfiddle.ct.either.Left
                :cljs hyperfiddle.ct.either/Left)
  FoldableNull (-null [_ta] true))
(extend-type #?(:clj  hyperfiddle.ct.maybe.Just
                :cljs hyperfiddle.ct.maybe/Just)
  FoldableNull (-null [_ta] false))
(extend-type #?(:clj  hyperfiddle.ct.maybe.Nothing
                :cljs hyperfiddle.ct.maybe/Nothing)
  FoldableNull (-null [_ta] true))
(extend-type #?(:clj  hyperfiddle.ct.const.Const
                :cljs hyperfiddle.ct.const/Const)
  FoldableNull (-null [_ta] true))
