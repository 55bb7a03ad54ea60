;; Lets two-slot values be mapped over either slot or both, through two protocols and three curried
;; functions. A type can implement the one-method protocol. Then first and second come from bimap
;; with id in the other slot. It can instead implement the two-method protocol. Then bimap runs
;; second and then first. satisfies? checks pick the route on every call, and each fallback needs
;; the other protocol, so first, second and bimap never call each other in a loop. Law predicates
;; return booleans, and the JVM-only tests at the end run them on map entries, maps and a small
;; record.
(ns ^{:doc "Bifunctor \u2014 functorial mapping over both arguments of a two-parameter type.
   https://hackage.haskell.org/package/base/docs/Data-Bifunctor.html

   In Haskell: class Bifunctor p where
     bimap  :: (a -> b) -> (c -> d) -> p a c -> p b d
     first  :: (a -> b) -> p a c -> p b c
     second :: (b -> c) -> p a b -> p a c

   A Bifunctor is like a Functor, but with two independently mappable
   positions. `first` maps over the first type parameter, `second` maps
   over the second, and `bimap` maps over both simultaneously.

   Laws (in Clojure syntax):
     Identity:           (bimap identity identity p) = p
     Composition:        (bimap (comp f g) (comp h i) p) = (bimap f h (bimap g i p))
     first identity:     (first identity p) = p
     second identity:    (second identity p) = p
     first composition:  (first (comp f g) p) = (first f (first g p))
     second composition: (second (comp f g) p) = (second f (second g p))
     Decomposition:      (bimap f g p) = (first f (second g p))

   The first two are the fundamental laws; the rest are derivable.
   Identity says bimap must not alter structure. Composition says mapping
   f\u2218g and h\u2218i in one pass equals two passes.

   Functor consistency:
     For any Bifunctor p that is also a Functor in its second parameter,
     (second f p) must agree with (fmap f p). This connects the two
     hierarchies \u2014 a Bifunctor that is also a Functor must be consistent.

   Minimal complete definition: bimap  OR  (first AND second).
     - If you implement `bimap`, `first` and `second` are derived:
         first f = bimap f id
         second g = bimap id g
     - If you implement `first` AND `second`, `bimap` is derived:
         bimap f g = first f \u2218 second g

   Relationship to Functor:
     Bifunctor is independent of Functor in the hierarchy. A type can be
     both (MapEntry is Functor in its value and Bifunctor over key\u00d7value).
     For such types, `second` must agree with `fmap`.

   Relationship to Profunctor:
     A Profunctor is contra-variant in its first argument and co-variant
     in its second: dimap :: (a' -> a) -> (b -> b') -> p a b -> p a' b'.
     Functions (a -> b) form a Profunctor, NOT a Bifunctor \u2014 the first
     argument is contravariant (input position), violating Bifunctor's
     requirement of covariance in both. See comment at the instance section.

   Instances defined in this file:
     MapEntry \u2014 the canonical product Bifunctor, mirrors Haskell's (,).

   Instances defined elsewhere (extend-protocol in their own namespaces):
     Either (Left/Right) \u2014 coproduct Bifunctor.         (either.cljc)
     Const \u2014 maps held value, ignores phantom parameter. (const.cljc)
     CofreeF \u2014 bimap over head and tails.               (cofree.cljc)

   NOT a Bifunctor:
     RoseTree \u2014 has one type parameter (a). RoseTree a \u2245 Cofree [] a where
     the branching functor [] is fixed. A na\u00efve bimap over (label, forest)
     would map forest as an opaque blob, not functorially over children's
     labels \u2014 violating the identity law (bimap id id \u2260 id unless the forest
     mapper is structurally transparent). Only CofreeF (two type params: head
     `a` and tails `f b`) admits a lawful Bifunctor.
     Pair \u2014 MapEntry with metadata support.             (pair.cljc)"}
  hyperfiddle.ct.bifunctor
  (:refer-clojure :exclude [first second])
  (:require [hyperfiddle.ct.function :refer [id]]
            [hyperfiddle.ct.functor :refer [Functor fmap]]
            [hyperfiddle.ct.clojure-helpers :refer [curry]]
            [hyperfiddle.rcf :refer [tests]]))

;; A value whose type satisfies this protocol always goes through -bimap in bimap, even if it also
;; implements BifunctorFirstSecond.
(defprotocol Bifunctor
  "https://hackage.haskell.org/package/base/docs/Data-Bifunctor.html#t:Bifunctor
   Types with two independently mappable type parameters.

   Laws:
     (bimap identity identity p) = p                                    — identity
     (bimap (comp f g) (comp h i) p) = (bimap f h (bimap g i p))       — composition

   Minimal complete definition: -bimap.
   Alternative: implement BifunctorFirstSecond (-first AND -second) instead."
  ;; The value comes first so the protocol can dispatch on it; the public bimap takes it last so
  ;; that f and g can be fixed by partial application.
  (-bimap [p f g]
    "bimap :: (a -> b) -> (c -> d) -> p a c -> p b d
     Map covariantly over both type parameters simultaneously."))

;; bimap uses these methods only for values that do not satisfy Bifunctor.
(defprotocol BifunctorFirstSecond
  "https://hackage.haskell.org/package/base/docs/Data-Bifunctor.html#v:first
   Alternative minimal complete definition for Bifunctor.
   Implement BOTH -first and -second instead of -bimap when mapping one
   parameter at a time is more natural or efficient for your type.
   bimap is then derived as: bimap f g p = first f (second g p)."
  (-first [p f]
    "first :: (a -> b) -> p a c -> p b c
     Map covariantly over the first argument, leaving the second unchanged.")
  (-second [p f]
    "second :: (b -> c) -> p a b -> p a c
     Map covariantly over the second argument, leaving the first unchanged."))

;; first and second fall back to bimap, which is defined below them, so the var has to exist before
;; they compile.
(declare bimap)

(defn
  ^{:curried true}
  first
  "first :: (a -> b) -> p a c -> p b c
   https://hackage.haskell.org/package/base/docs/Data-Bifunctor.html#v:first
   Map covariantly over the first argument of a Bifunctor.
   Uses BifunctorFirstSecond.-first when available, otherwise (bimap f id p).

  Curried \u2013 arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [f...] [f p])}
  ([f p]
   ;; Checked on every call. A value with both protocols uses its own -first here, not -bimap.
   (if (satisfies? BifunctorFirstSecond p)
     (-first p f)
     ;; This fallback only works for Bifunctor values. bimap calls back into first only when
     ;; BifunctorFirstSecond is satisfied, which is false here, so there is no loop. A value with
     ;; neither protocol ends in bimap's ex-info.
     (bimap f id p)))
  ([f]
   ;; Partial form: (first inc) returns a function that waits for the value.
   (fn [p] (first f p))))

(defn
  ^{:curried true}
  second
  "second :: (b -> c) -> p a b -> p a c
   https://hackage.haskell.org/package/base/docs/Data-Bifunctor.html#v:second
   Map covariantly over the second argument of a Bifunctor.
   Uses BifunctorFirstSecond.-second when available, otherwise (bimap id f p).

  Curried \u2013 arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [f...] [f p])}
  ([f p]
   ;; Same dispatch as first, mirrored: -second when present, otherwise bimap with id on the first
   ;; slot. For example, (second inc (pair 1 2)) gives (pair 1 3).
   (if (satisfies? BifunctorFirstSecond p)
     (-second p f)
     (bimap id f p)))
  ([f]
   ;; Partial form, used as a plain one-argument function over values.
   (fn [p] (second f p))))

(defn
  ^{:curried true}
  bimap
  "bimap :: (a -> b) -> (c -> d) -> p a c -> p b d
   https://hackage.haskell.org/package/base/docs/Data-Bifunctor.html#v:bimap
   Map over both arguments of a Bifunctor simultaneously.
   Dispatch: tries Bifunctor.-bimap first, then derives from
   BifunctorFirstSecond (first f (second g p)), otherwise throws.

  Curried \u2013 arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [f...] ^{:curried true} [f g...] [f g p])}
  ([f g p]
   ;; Bifunctor takes precedence when a value satisfies both protocols.
   (if (satisfies? Bifunctor p)
     (-bimap p f g)
     (do
       ;; With neither protocol, this throws an ex-info whose data carries the value's type, before
       ;; any protocol method is called.
       (when-not (satisfies? BifunctorFirstSecond p)
         (throw (ex-info "Object does not satisfy Bifunctor or BifunctorFirstSecond"
                         {:type (type p)})))
       ;; second runs before first. For (bimap inc dec (->_TestPair 1 2)), second dec gives (1 1),
       ;; then first inc gives (2 1). Both calls dispatch straight to -second and -first because
       ;; the record satisfies BifunctorFirstSecond.
       (first f (second g p)))))
  ;; Two functions given: returns a function of the value alone.
  ([f g]
   (fn [p] (bimap f g p)))
  ;; One function given: the returned function takes either g and the value, or g alone. The
  ;; g-alone case yields the two-argument partial above.
  ([f]
   (fn
     ([g p] (bimap f g p))
     ([g] (bimap f g)))))

(defn fmap-via-second
  "fmap-via-second :: Bifunctor p => (b -> c) -> p a b -> p a c
   https://hackage.haskell.org/package/base/docs/Data-Bifunctor.html

   Derive Functor's fmap from Bifunctor's second.

   Every Bifunctor p carries a Functor in its second type parameter for free:
     fmap f ≡ second f
   This is the Bifunctor→Functor bridge, analogous to Traversable→Foldable's
   foldMap-via-traverse (see traversable.cljc). It demonstrates that Bifunctor
   is strictly stronger than Functor in the second position.

   In Haskell, this relationship is expressed as a superclass constraint —
   every Bifunctor instance automatically yields a Functor via `second`.
   GHC can even derive Functor from Bifunctor via DerivingVia:
     deriving Functor via (WrappedBifunctor MyType a)

   In Clojure, protocols don't have superclass constraints, so this function
   serves as the executable proof. The functor-consistency-law verifies that
   an existing hand-written Functor instance agrees with this derivation:
     (fmap f p) = (second f p) = (fmap-via-second f p)

   Usage: when defining a new Bifunctor, either implement Functor separately
   or delegate directly:
     (extend-type MyType
       Functor (-fmap [p f] (bf/fmap-via-second f p)))"
  ;; The whole derivation is a call to second, so it follows the same dispatch and fallbacks as
  ;; second.
  ([f p] (second f p))
  ;; Partial form, so it can be passed where a one-argument mapping function is expected.
  ([f] (fn [p] (second f p))))

;; On the JVM this covers every clojure.lang.AMapEntry, which includes the entries that pair
;; builds; the :cljs branch targets Object.
(extend-type #?(:clj clojure.lang.AMapEntry :cljs Object)
  Bifunctor
  ;; The key goes through f and the value through g, and the result is a new MapEntry. For example,
  ;; (bimap str inc (pair :key 42)) gives (pair ":key" 43). first and second on entries reach this
  ;; method with id in the other slot.
  (-bimap [entry f g]
    #?(:clj (clojure.lang.MapEntry/create (f (key entry)) (g (val entry)))
       :cljs (MapEntry. (f (key entry)) (g (val entry)) nil))))

;; A map (not a record) maps its values through g. Its keys are left as they are, f included: a
;; function over keys could merge two entries into one, so the key slot is treated as phantom.
#?(:clj (extend-type clojure.lang.APersistentMap
          Bifunctor
          (-bimap [m f g] (fmap g m))))

;;; Laws

(defn identity-law
  "Identity law: (bimap identity identity p) = p.
   Mapping identity over both parameters must not change the value."
  [p]
  ;; Uses =, so any result that compares equal to p passes; a MapEntry also compares equal to a
  ;; two-element vector.
  (= (bimap identity identity p) p))

(defn composition-law
  "Composition law: (bimap (comp f g) (comp h i) p) = (bimap f h (bimap g i p)).
   One-pass bimap of composed functions = two-pass sequential bimap."
  [f g h i p]
  ;; On the right, g and i are applied first, matching comp's right-to-left order on the left.
  (= (bimap (comp f g) (comp h i) p)
     (bimap f h (bimap g i p))))

(defn first-identity-law
  "First identity: (first identity p) = p.
   Derived from identity law + decomposition."
  [p]
  ;; first routes through -first or through bimap with id, so this checks whichever path the
  ;; value's type takes.
  (= (first identity p) p))

(defn second-identity-law
  "Second identity: (second identity p) = p.
   Derived from identity law + decomposition."
  [p]
  ;; Same as first-identity-law, through -second or bimap with id on the first slot.
  (= (second identity p) p))

(defn first-composition-law
  "First composition: (first (comp f g) p) = (first f (first g p)).
   Derived from composition law + decomposition."
  [f g p]
  ;; g runs before f on both sides.
  (= (first (comp f g) p)
     (first f (first g p))))

(defn second-composition-law
  "Second composition: (second (comp f g) p) = (second f (second g p)).
   Derived from composition law + decomposition."
  [f g p]
  ;; As with first-composition-law, g is applied before f on both sides.
  (= (second (comp f g) p)
     (second f (second g p))))

(defn decomposition-law
  "Decomposition: (bimap f g p) = (first f (second g p)) = (second g (first f p)).
   bimap equals first-then-second AND second-then-first. Testing both directions
   catches broken instances where the two orderings diverge."
  [f g p]
  ;; bimap is computed once and compared against both orderings.
  (let [bimapped (bimap f g p)]
    ;; and stops at the first false, so the second ordering is only checked when the first one
    ;; agrees.
    (and (= bimapped (first f (second g p)))
         (= bimapped (second g (first f p))))))

(defn functor-consistency-law
  "Functor consistency: (second f p) = (fmap f p).
   For types that are both Bifunctor and Functor, second must agree with fmap."
  [f p]
  ;; fmap is the Functor function imported from the functor namespace, so p needs a Functor
  ;; instance as well as a Bifunctor one.
  (= (second f p) (fmap f p)))

;;; A custom Bifunctor for testing (non-map, minimal pair)

(defrecord _TestPair [a b]
  BifunctorFirstSecond
  ;; Each method rebuilds the record with only its own field changed. The record implements only
  ;; BifunctorFirstSecond, so the tests exercise bimap's derived path.
  (-second [this f] (->_TestPair a (f b)))
  (-first [this f] (->_TestPair (f a) b)))

#?(:clj
   ;; On the JVM, pair builds a real MapEntry, so the AMapEntry extension above applies to it.
   (defn- ^:no-doc pair [a b] (clojure.lang.MapEntry/create a b))
   :cljs
   ;; In ClojureScript, pair is a plain two-element vector.
   (defn- ^:no-doc pair [a b] [a b]))

;;; Tests

#?(:clj
   ;; The tests run only on the JVM. Each := compares the expression with the expected value.
   (tests
     ;; Identity law
     (identity-law (pair :k 42)) := true
     (identity-law (pair nil nil)) := true
     (identity-law (pair :a :b)) := true
     (identity-law (pair :same :same)) := true
     (identity-law {:k 42}) := true
     (identity-law {}) := true
     (identity-law (->_TestPair 5 10)) := true
     (identity-law (->_TestPair :x "y")) := true

     ;; Composition law
     (composition-law inc inc dec dec (pair 1 2)) := true
     ;; Here f is *3, g is +1, h is -10 and i is *2. The key gives (5+1)*3=18 and the value gives
     ;; 2*2-10=-6, so both sides yield (pair 18 -6).
     (composition-law #(* % 3) #(+ % 1) #(- % 10) #(* % 2) (pair 5 2)) := true
     (composition-law inc inc dec dec {:k 10}) := true
     (composition-law inc inc dec dec (->_TestPair 1 2)) := true

     ;; Each law independently on same input
     (let [p (pair 1 2) f inc g dec h #(* % 3) j #(+ % 5)]
       ;; One pair is checked against all three laws. The decomposition with f and j gives (pair 2
       ;; 7) in both orders.
       (identity-law p) := true
       (composition-law f g h j p) := true
       (decomposition-law f j p) := true)
     (let [p (->_TestPair 1 2) f inc g dec]
       ;; The same three laws on the record, where bimap is derived from -first and -second.
       (identity-law p) := true
       (composition-law f g f g p) := true
       (decomposition-law f g p) := true)

     ;; First/second identity laws
     (first-identity-law (pair 42 :x)) := true
     (second-identity-law (pair 42 :x)) := true
     (first-identity-law {:k 42}) := true
     (second-identity-law {:k 42}) := true

     ;; First/second composition laws
     (first-composition-law inc dec (pair 1 2)) := true
     (second-composition-law inc dec (pair 1 2)) := true
     (first-composition-law #(* % 3) #(+ % 10) (pair 5 99)) := true
     (second-composition-law #(* % 3) #(+ % 10) (pair 99 5)) := true

     ;; Decomposition law
     (decomposition-law inc inc (pair 1 2)) := true
     ;; Both orders give (pair 10 4). The equal slots mean an implementation that swapped the slots
     ;; would produce (pair 4 10) and fail.
     (decomposition-law #(* % 2) #(dec %) (pair 5 5)) := true
     (decomposition-law inc inc {:k 10}) := true
     (decomposition-law inc inc (->_TestPair 1 2)) := true

     ;; Functor consistency for MapEntry
     (functor-consistency-law inc (pair 1 2)) := true
     (functor-consistency-law identity (pair :k 42)) := true
     (functor-consistency-law inc {:k 10}) := true

     ;; first and second on _TestPair map independent positions
     ((fn [f p]
        ;; first inc changes the key to give (2 2); second inc changes the value to give (1 3).
        (= (second f p) (first f p))) inc (->_TestPair 1 2)) := false  ;; NOT equal — that's fine
     ((fn [f p]
        ;; Calling the protocol methods directly yields the same two differing records.
        (= (-second p f) (-first p f))) inc (->_TestPair 1 2)) := false ;; also NOT equal — second and first are independent

     ;; bimap with MapEntry
     (bimap inc dec (pair 1 2)) := (pair 2 1)
     ;; The key becomes 3*2=6 and the value becomes 4+10=14.
     (bimap #(* % 2) #(+ % 10) (pair 3 4)) := (pair 6 14)
     (bimap (fn [k] (str k)) (fn [v] (* v v)) (pair 5 3)) := (pair "5" 9)

     ;; bimap with MapEntry — different types for a and b
     (bimap str inc (pair :key 42)) := (pair ":key" 43)

     ;; first / second with MapEntry
     (first inc (pair 1 2)) := (pair 2 2)
     (second inc (pair 1 2)) := (pair 1 3)
     (second str (pair :k 42)) := (pair :k "42")

     ;; Composition equivalent of bimap for MapEntry
     (bimap (comp inc inc) (comp dec dec) (pair 10 20))
     := (bimap inc dec (bimap inc dec (pair 10 20)))

     ;; bimap with _TestPair (via first + second fallback)
     (bimap inc dec (->_TestPair 1 2)) := (->_TestPair 2 1)
     ;; second runs first, so the value becomes 4+5=9; then first turns the key into 3*2=6.
     (bimap #(* % 2) #(+ % 5) (->_TestPair 3 4)) := (->_TestPair 6 9)

     ;; first / second with _TestPair
     (first inc (->_TestPair 1 2)) := (->_TestPair 2 2)
     ;; Each call dispatches directly to the record's own method.
     (second inc (->_TestPair 1 2)) := (->_TestPair 1 3)

     ;; fmap-via-second (Bifunctor→Functor bridge, analogous to foldMap-via-traverse)
     ;; Every Bifunctor carries a Functor in its second position.
     ;; fmap-via-second f ≡ second f — the bridge axiom.
     ;; For MapEntry: second f (pair a b) = pair a (f b), fmap inc (pair 1 2) = pair 1 3.
     (fmap-via-second inc (pair 1 2)) := (pair 1 3)
     (fmap-via-second str (pair :k 42)) := (pair :k "42")
     ;; This goes through the record's -second, because the record satisfies BifunctorFirstSecond.
     (fmap-via-second inc (->_TestPair 1 2)) := (->_TestPair 1 3)
     ;; Cross-checks the derived fmap against Functor's fmap on a MapEntry.
     (fmap-via-second inc (pair 1 2)) := (fmap inc (pair 1 2))

     ;; Functor consistency (extends above for MapEntry)
     (functor-consistency-law inc (pair 1 2)) := true))
