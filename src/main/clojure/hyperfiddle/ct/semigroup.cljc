;; Defines a Semigroup protocol with one combining method and extends it to strings, sequences,
;; collections, delays and map entries, each with its own kind of combination: concatenation,
;; merge, set union or `into`. The public `<>` wraps the protocol method and adds a one-argument
;; curried form. `sconcat` and `stimes` are built on `<>`. Reader conditionals pick platform types,
;; so the extended types differ between the JVM and JavaScript.
(ns ^{:doc "https://hackage.haskell.org/package/base/docs/Data-Semigroup.html
   A Semigroup is a type with an associative binary operation `<>`.

   Law \u2014 associativity:
     (a <> b) <> c = a <> (b <> c)

   This is the ONLY law. No identity element is required (that's Monoid).

   Semigroup is the foundation of the algebraic hierarchy:
   - Monoid adds an identity element (mempty) to Semigroup
   - Foldable's foldMap accumulates via <>, so Semigroup is the engine
     behind every fold that reduces a structure to a monoidal summary
   - Traversable's Const trick uses Semigroup's <> to accumulate effects

   Clojure convention: Map's <> is right-biased merge (on key conflict,
   the right operand wins). Haskell's Data.Map uses left-biased union.
   Both are lawful \u2014 associativity holds either way."}
  hyperfiddle.ct.semigroup
  (:require [hyperfiddle.rcf :refer [tests]]
            [hyperfiddle.ct.clojure-helpers :refer [curry]]))

(defprotocol Semigroup
  "https://hackage.haskell.org/package/base/docs/Data-Semigroup.html#t:Semigroup
   A type with an associative binary operation.

   Law: (<> (<> a b) c) = (<> a (<> b c))   — associativity

   Both arguments must be the same type. The result is also that type.
   Semigroup is the minimal algebraic structure — just one operation, one law."
  (-<> [a b] "<> :: a -> a -> a. Associative binary operation."))

;; Forward declaration so that `sconcat` and `stimes` can refer to `<>` before its `defn` further
;; down.
(declare <>)

(defn sconcat
  "sconcat :: Semigroup a => NonEmpty a -> a
   https://hackage.haskell.org/package/base/docs/Data-Semigroup.html#v:sconcat
   Reduce a non-empty collection via <>. Throws on empty input.

   Unlike Monoid's mconcat, sconcat has no identity element to return for empty
   collections — it MUST have at least one element.

   Performance: sconcat is reduce with no init value — O(n) with one <> dispatch
   per element. Same cost as (reduce <> coll). For types where <> is O(1) (e.g.,
   string concatenation, numeric addition), this is optimal. For types where <>
   is O(n) itself (e.g., vector `into`), the total is O(n²) — mconcat with a
   builder or transient would be faster, but that requires Monoid.

   NonEmpty in Clojure: Haskell's NonEmpty type guarantees at least one element
   statically. Clojure has no types, so we check at runtime. Note that checking
   non-emptiness forces the first element of lazy seqs (and potentially other
   collection types) — this is unavoidable without a static type system."
  [as]
  ;; `seq` returns nil for an empty input, which routes it to the throw. A one-element input
  ;; reaches `reduce` with no init, which returns that element without ever calling `<>`.
  (if (seq as)
    (reduce <> as)
    (throw (ex-info "sconcat: empty collection — Semigroup has no identity element. Use mconcat (Monoid) for possibly-empty collections." {}))))

(defn stimes
  "stimes :: (Semigroup a, Integral n) => n -> a -> a
   https://hackage.haskell.org/package/base/docs/Data-Semigroup.html#v:stimes
   Repeat a semigroup value n times via <>.

   (stimes 3 x) = (<> x (<> x x))

   Uses repeated squaring for O(log n) applications of <> instead of O(n).
   n must be positive (≥ 1) — zero would require an identity element (Monoid)."
  [n a]
  {:pre [(pos-int? n)]}
  ;; `base` doubles on even steps and odd leftovers collect in `extra`. Trace for n=6: n is even,
  ;; so n=3 and base=x². n is odd, so n=2 and extra=x². n is even, so n=1 and base=x⁴. At n=1 the
  ;; result is x² <> x⁴, which is x⁶.
  (loop [n (long n) base a extra nil]
    (cond
      ;; At n=1, any pending `extra` is folded in on the left of `base`. If `extra` is nil, `base`
      ;; alone is the answer.
      (== n 1) (if extra (<> extra base) base)
      (odd? n) (recur (dec n) base (if extra (<> extra base) base))
      :else (recur (quot n 2) (<> base base) extra))))

(defn <>
  "<> :: Semigroup a => a -> a -> a
   https://hackage.haskell.org/package/base/docs/Data-Semigroup.html#v:-60--62-
   Associative binary operation. Both arguments must be the same Semigroup type.

  Curried \u2013 arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [a...] [a b])
   :curried true}
  ;; Partial application: `(<> a)` returns a function that puts `a` on the left of its argument.
  ([a] (fn [b] (<> a b)))
  ([a b] (-<> a b)))

;; Returns a lazy `concat`, so neither sequence is walked until the result is consumed.
(defn- semigroup-seq [a b] (concat a b))
(defn- semigroup-map [a b] (merge a b))
;; `into` conjoins b's elements onto a, so the result keeps a's set type, for example a sorted set.
(defn- semigroup-set [a b] (into a b))

(extend-type #?(:clj clojure.lang.ISeq :cljs cljs.core/ISeq)
  Semigroup (-<> [a b] (semigroup-seq a b)))

;; Builds a new delay without forcing either operand. Forcing the result forces a then b and
;; combines their values with the protocol method.
(extend-type #?(:clj clojure.lang.Delay :cljs cljs.core/Delay)
  Semigroup (-<> [a b] (delay (-<> (force a) (force b)))))

;; Conjoins b's elements at the rear of queue a, after a's existing elements.
(extend-type #?(:clj clojure.lang.PersistentQueue :cljs cljs.core/PersistentQueue)
  Semigroup (-<> [a b] (into a b)))

#?(:clj (extend-type clojure.lang.PersistentList$EmptyList Semigroup
          ;; Returns b unchanged, so an empty list acts as a left identity for any right operand.
          (-<> [_a b] b)))

#?(:clj (extend-type clojure.lang.Cons Semigroup
          (-<> [a b] (semigroup-seq a b))))

#?(:clj (extend-type java.lang.String Semigroup
          ;; Concatenates the two strings with `str`.
          (-<> [a b] (str a b))))

#?(:clj (extend-type clojure.lang.IPersistentSet Semigroup
          (-<> [a b] (semigroup-set a b))))

#?(:cljs (extend-type nil Semigroup
           (-<> [_a b] b)))

#?(:cljs (extend-type cljs.core/EmptyList Semigroup
           (-<> [_a b] b)))

#?(:cljs (extend-type cljs.core/List Semigroup
           (-<> [a b] (semigroup-seq a b))))

#?(:cljs (extend-type string Semigroup
           (-<> [a b] (str a b))))

#?(:cljs (extend-type cljs.core/PersistentHashSet Semigroup
           (-<> [a b] (semigroup-set a b))))

#?(:cljs (extend-type cljs.core/MapEntry Semigroup
           ;; Entries combine component-wise: key with key, value with value. The assertions check
           ;; all four parts before recursing and only run while assertions are enabled.
           (-<> [a b] (assert (satisfies? Semigroup (key a)) (str "Combining two MapEntry instances (via semigroup <>) requires the map entries' keys to also be Semigroups. " "Got key type: " (type (key a))))
             (assert (satisfies? Semigroup (val a)) (str "Combining two MapEntry instances (via semigroup <>) requires the map entries' values to also be Semigroups. " "Got value type: " (type (val a))))
             (assert (satisfies? Semigroup (key b)) (str "Combining two MapEntry instances (via semigroup <>) requires the map entries' keys to also be Semigroups. " "Got key type: " (type (key b))))
             (assert (satisfies? Semigroup (val b)) (str "Combining two MapEntry instances (via semigroup <>) requires the map entries' values to also be Semigroups. " "Got value type: " (type (val b))))
             (let [k (-<> (key a) (key b))
                   v (-<> (val a) (val b))]
               (MapEntry. k v nil)))))

#?(:clj
   ;; Map entries are also vectors. This class-level extension makes entries combine component-wise
   ;; instead of through the vector `into` below.
   (extend-type clojure.lang.AMapEntry Semigroup
     (-<> [a b]
       (assert (satisfies? Semigroup (key a)) (str "Combining two MapEntry instances (via semigroup <>) requires the map entries' keys to also be Semigroups. " "Got key type: " (type (key a))))
       (assert (satisfies? Semigroup (val a)) (str "Combining two MapEntry instances (via semigroup <>) requires the map entries' values to also be Semigroups. " "Got value type: " (type (val a))))
       (assert (satisfies? Semigroup (key b)) (str "Combining two MapEntry instances (via semigroup <>) requires the map entries' keys to also be Semigroups. " "Got key type: " (type (key b))))
       (assert (satisfies? Semigroup (val b)) (str "Combining two MapEntry instances (via semigroup <>) requires the map entries' values to also be Semigroups. " "Got value type: " (type (val b))))
       (let [k (-<> (key a) (key b))
             v (-<> (val a) (val b))]
         (clojure.lang.MapEntry/create k v)))))

#?(:clj (extend-type clojure.lang.IPersistentMap Semigroup
          ;; `merge` is right-biased: {:a 1} <> {:a 2 :b 3} gives {:a 2 :b 3}.
          (-<> [a b] (semigroup-map a b))))

#?(:clj (extend-type clojure.lang.IPersistentVector Semigroup
          ;; Appends b's elements after a's, and the result keeps a's vector type.
          (-<> [a b] (into a b))))

#?(:cljs (extend-type cljs.core/PersistentArrayMap Semigroup
           (-<> [a b] (semigroup-map a b))))

#?(:cljs (extend-type cljs.core/PersistentHashMap Semigroup
           (-<> [a b] (semigroup-map a b))))

#?(:cljs (extend-type cljs.core/PersistentVector Semigroup
           (-<> [a b] (into a b))))
