(ns ^{:doc "Compose \u2014 stacked applicative functors.
   https://hackage.haskell.org/package/base/docs/Data-Functor-Compose.html

   In Haskell: newtype Compose f g a = Compose { getCompose :: f (g a) }

   Compose wraps a value of type f(g(a)) and derives Functor, Applicative,
   Foldable, Traversable, Semigroup, and Monoid instances by threading through
   both layers.

   \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550
   WHY COMPOSE EXISTS \u2014 the road from optics to stacked applicatives
   \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550

   The motivation chain: optics \u2192 Traversable \u2192 applicative composition.

   Van Laarhoven optics encode lenses, traversals, and prisms as ordinary
   functions with a constrained type:

     type Lens'      s a = forall f. Functor f     => (a -> f a) -> s -> f s
     type Traversal' s a = forall f. Applicative f => (a -> f a) -> s -> f s

   The key insight: optic COMPOSITION is ordinary function composition (.).
   When you compose a Lens with a Traversal, the constraints merge:

     lens . traversal :: Applicative f => (a -> f a) -> s -> f s

   This is beautiful \u2014 but it means the composed optic needs an Applicative
   that may be the COMPOSITION of two applicatives. Viewing through a composed
   optic uses Const (to collect); modifying uses Identity (to rebuild). But
   more complex optics (e.g., a traversal inside a traversal) produce stacked
   effects like (Compose Const (Compose Vector Maybe)).

   The fundamental theorem that makes this work:
   \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500
   The composition of two Applicative functors is always an Applicative functor.

   This is NOT true for monads \u2014 composing two monads does not generally yield
   a monad (which is why monad transformers exist). Applicatives close under
   composition, monads don't. This is the deepest reason Traversable uses
   Applicative (not Monad) \u2014 traversal composition MUST work, and it only
   works because applicatives compose.

   Compose is the proof term: it takes two Applicatives and produces an
   Applicative. Without it, the Traversable composition law is unstatable:

     traverse (Compose . fmap g . f) = Compose . fmap (traverse g) . traverse f

   This law says: traversing with two stacked effects (f then g) is the same
   as traversing with each separately and stacking the results. This is what
   makes optic composition lawful \u2014 the effects of each optic layer compose
   predictably.

   \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550

   Key use cases:

   1. Optic composition:
      Composed van Laarhoven optics produce stacked Applicative effects.
      Compose provides the Applicative instance for these stacked layers.

   2. Stacking effects without transformers:
      (Compose Vector Maybe) models a collection of optional values.
      Applicative operations thread through both layers automatically.

   3. Traversable composition law \u2014 direct testing:
      Without Compose, this law can only be tested indirectly.

   4. Generic applicative lifting:
      Any two Applicatives can be combined without writing a custom type.

   Context requirements:
   Protocol-dispatched operations (fmap, fapply, foldMap, traverse) dispatch on
   the Compose type \u2014 no context binding needed. Only `pure` needs context,
   because it creates a value from nothing and must know which two functors to
   stack. This is solved via ComposeCtx (see below).

   NOT implementing:
   - Monad \u2014 composition of two monads is not generally a monad (fundamental
     theorem). Same for comonads.
   - Alternative \u2014 Haskell has (Alternative f, Applicative g) => Alternative
     (Compose f g). Our ct/ library does not yet have Alternative as a formal
     protocol. When it is formalized, Compose should participate:
     empty = Compose empty; Compose x <|> Compose y = Compose (x <|> y).

   Instances: Functor, Applicative, Foldable (+ FoldableToList), Traversable,
              Semigroup, Monoid."}
  hyperfiddle.ct.compose
  (:refer-clojure :exclude [extend concat])
  (:require [hyperfiddle.ct.functor :as fun :refer [Functor fmap identity-law composition-law]]
            [hyperfiddle.ct.applicative :as ap :refer [Applicative fapply pure liftA2]]
            [hyperfiddle.ct.foldable :refer [Foldable FoldableToList foldMap toList]]
            [hyperfiddle.ct.traversable :refer [Traversable traverse sequenceA]]
            [hyperfiddle.ct.semigroup :refer [Semigroup <>]]
            [hyperfiddle.ct.monoid :as monoid :refer [Monoid mempty]]
            [hyperfiddle.ct.identity :refer [->Identity runIdentity]]
            [hyperfiddle.ct.either :refer [Either right left right? left?]]
            [hyperfiddle.ct.maybe :refer [Maybe just nothing just? nothing?]]
            [hyperfiddle.ct.function :refer [id dot]]
            [hyperfiddle.rcf :refer [tests]])
  (:import (hyperfiddle.ct.identity Identity)))

; ── ComposeCtx ───────────────────────────────────────────────────────────────
; Bundles the outer and inner applicative contexts into a single dispatch
; token, so that `pure` knows which two functors to stack.

(deftype ComposeCtx [outer inner]
  Object
  (toString [_] (str "#ComposeCtx[" (pr-str outer) " " (pr-str inner) "]"))
  ;; Hash mixes the type symbol with both field hashes, so two contexts that are equal under equals
  ;; below also hash equal and can serve as map keys.
  (hashCode [_] (clojure.lang.Murmur3/mixCollHash (hash 'hyperfiddle.ct.compose/ComposeCtx)
                  (clojure.lang.Murmur3/mixCollHash (hash outer) (hash inner))))
  ;; Equal only to another ComposeCtx whose outer and inner tokens are both = to this one's; a
  ;; plain vector or map holding the same tokens never compares equal.
  (equals [_ other]
    (and (instance? ComposeCtx other)
         (= outer (.-outer ^ComposeCtx other))
         (= inner (.-inner ^ComposeCtx other)))))

#?(:clj (defmethod print-method ComposeCtx [v ^java.io.Writer w] (.write w (.toString ^ComposeCtx v)) nil))

; ── Compose deftype ──────────────────────────────────────────────────────────
; The val field holds f(g(a)). The smart constructor `compose` checks that
; val is seqable (the outer functor must be iterable for foldMap/traverse).

(deftype Compose [outer-ctx inner-ctx val]
  Object
  (toString [_] (str "#Compose[" (pr-str outer-ctx) " " (pr-str inner-ctx) " " (pr-str val) "]"))
  ;; Folds the outer token, the inner token and the wrapped value into one hash, matching equals,
  ;; which compares all three fields.
  (hashCode [_] (clojure.lang.Murmur3/mixCollHash (hash 'hyperfiddle.ct.compose/Compose)
                  (clojure.lang.Murmur3/mixCollHash (hash outer-ctx)
                    (clojure.lang.Murmur3/mixCollHash (hash inner-ctx) (hash val)))))
  ;; Two Compose values are equal only when both context tokens and the nested value are =, so the
  ;; same data tagged with different contexts stays distinct.
  (equals [_ other]
    (and (instance? Compose other)
         (= outer-ctx (.-outer-ctx ^Compose other))
         (= inner-ctx (.-inner-ctx ^Compose other))
         (= val (.-val ^Compose other))))

  Traversable
  ; ── Traversable — Compose traverses BOTH layers ─────────────────────────────
  ; Traverse the outer layer with (traverse a->fb) applied to each inner value,
  ; then rewrap every result in Compose.

  (-traverse [_ a->fb]
    ;; (traverse a->fb) is the curried inner traversal; the outer traverse runs it on every inner
    ;; value, giving h(f(g b)) where h is the effect of a->fb. The outer fmap then rewraps the f(g
    ;; b) inside that effect, keeping this value's two context tokens.
    (fmap #(Compose. outer-ctx inner-ctx %)
      (traverse (traverse a->fb) val)))

  Foldable
  ; Nested fold: foldMap over each inner value, folded over the outer layer.

  (-foldMap [_ a->m]
    ;; fold-inner reduces a single g(a) to a monoid value; the outer foldMap then combines one such
    ;; value per outer position into the final result.
    (let [fold-inner (foldMap a->m)]
      (foldMap fold-inner val)))

  Applicative
  ; ── Applicative — closure theorem ──────────────────────────────────────────
  ; Applicative f → Applicative g → Applicative (f ∘ g)
  ; Implemented via liftA2 over the outer layer: the inner fapply is applied
  ; at each position, giving f(g(b)).

  (-fapply [_ ca]
    ;; Both sides must be Compose: this value holds f(g(a->b)) and ca holds f(g(a)). liftA2 over
    ;; the outer functor pairs them and applies the inner fapply to each pair. The result carries
    ;; this value's context tokens, not ca's; any other argument raises ex-info with :expected and
    ;; :actual.
    (if (instance? Compose ca)
      (Compose. outer-ctx inner-ctx (liftA2 fapply val (.-val ^Compose ca)))
      (throw (ex-info (str "Compose fapply: expected Compose, got "
                        (type ca)
                        ". Both operands of <*> must be Compose values.")
               {:expected Compose :actual (type ca)}))))

  Functor
  ; ── Functor — fmap maps under both layers ───────────────────────────────────

  (-fmap [_ a->b]
    ;; (fmap a->b) is curried and runs inside each inner value, and the outer fmap carries it to
    ;; every position; for example, [(just 1) (just 2)] mapped with inc gives [(just 2) (just 3)]
    ;; under the same contexts.
    (Compose. outer-ctx inner-ctx (fmap (fmap a->b) val))))

#?(:clj (defmethod print-method Compose [v ^java.io.Writer w] (.write w (.toString ^Compose v)) nil))

; ── FoldableToList / Semigroup / Monoid / pure ───────────────────────────────

#?(:clj
   ;; These extensions sit behind the :clj reader branch, so FoldableToList, Semigroup, Monoid,
   ;; mempty and pure for Compose exist only on the JVM.
   (clojure.core/extend Compose
     FoldableToList
     {:-toList (fn [ta]
                   ;; Lists the outer layer, then lists each inner value and concatenates, so
                   ;; leaves come out in outer order and an inner value whose toList is empty adds
                   ;; nothing.
                   (mapcat toList (toList (.-val ^Compose ta))))}))

#?(:clj
   (clojure.core/extend Compose
     Semigroup
     {:-<> (fn [a b]
             ;; Combines the two nested values position by position with liftA2 over the outer
             ;; functor, calling the leaf <> inside; a non-Compose right operand raises ex-info,
             ;; and the result keeps the left operand's contexts.
             (if (instance? Compose b)
                 (let [outer-ctx (.-outer-ctx ^Compose a)
                       inner-ctx (.-inner-ctx ^Compose a)
                       val (.-val ^Compose a)]
                   (Compose. outer-ctx inner-ctx (liftA2 <> val (.-val ^Compose b))))
                 (throw (ex-info (str "Compose <>: expected Compose, got " (type b)
                                      ". Both operands must be Compose values.")
                                 {:expected Compose :actual (type b)}))))}))

#?(:clj
   ;; Marks Compose as a Monoid with no protocol functions; its mempty comes from the -mempty
   ;; multimethod method below.
   (clojure.core/extend Compose
     Monoid
     {}))

#?(:clj
   ;; Returns the Compose class, the dispatch value under which -mempty is registered below, so
   ;; mempty on a Compose specimen reaches that method.
   (defmethod monoid/infer-monoidal-context Compose [_ctx]
     Compose))

; mempty = outer pure . inner pure of the leaf monoid's mempty; the leaf monoid
; is inferred from the first leaf of the context value.
#?(:clj
   (defmethod monoid/-mempty Compose []
     (let [ctx monoid/*context-value*
           outer-ctx (.-outer-ctx ^Compose ctx)
           inner-ctx (.-inner-ctx ^Compose ctx)
           val (.-val ^Compose ctx)]
       (binding [ap/*context* (ap/infer-applicative-context outer-ctx)
                 ap/*context-value* outer-ctx]
         (Compose. outer-ctx inner-ctx
           (pure (binding [ap/*context* (ap/infer-applicative-context inner-ctx)
                           ap/*context-value* inner-ctx]
                   (let [inner-specimen (first (toList val))
                         leaf-specimen (first (toList inner-specimen))]
                     ;; The leaf's monoid context is bound only around the mempty call, so the leaf
                     ;; mempty is chosen from the leaf's own type instead of from Compose.
                     (binding [monoid/*context* (monoid/infer-monoidal-context leaf-specimen)
                               monoid/*context-value* leaf-specimen]
                       (pure (mempty)))))))))))

; pure = outer pure . inner pure
#?(:clj
   (defmethod ap/-pure ComposeCtx [a]
     (let [ctx ap/*context-value*
           outer-ctx (.-outer ^ComposeCtx ctx)
           inner-ctx (.-inner ^ComposeCtx ctx)]
       (binding [ap/*context* (ap/infer-applicative-context outer-ctx)
                 ap/*context-value*  outer-ctx]
         (Compose. outer-ctx inner-ctx
           (pure (binding [ap/*context* (ap/infer-applicative-context inner-ctx)
                           ap/*context-value* inner-ctx]
                   (pure a))))))))

(defn compose
  "Smart constructor for Compose. Validates that val is seqable (outer functor
   must be iterable for foldMap/traverse).
   compose :: f (g a) -> Compose f g a"
  [outer-ctx inner-ctx val]
  ;; Rejects values such as numbers, whose outer layer cannot be iterated for foldMap or traverse;
  ;; nil, strings and maps pass seqable? and are accepted. The Compose. constructor used elsewhere
  ;; in this namespace skips this check.
  (if (seqable? val)
    (Compose. outer-ctx inner-ctx val)
    (throw (ex-info (str "Compose val must be seqable, got " (type val))
                    {:type (type val)}))))

(defn getCompose
  "getCompose :: Compose f g a -> f (g a)
   https://hackage.haskell.org/package/base/docs/Data-Functor-Compose.html#v:getCompose
   Unwrap the composed value. The Compose F-algebra."
  [c]
  ;; Hands back the raw f(g a) with the context tokens dropped; passing anything that is not a
  ;; Compose raises ex-info carrying :expected and :actual.
  (if (instance? Compose c)
    (.-val ^Compose c)
    (throw (ex-info (str "getCompose: expected Compose, got " (type c))
                    {:expected Compose :actual (type c)}))))

(defn compose?
  "Test if a value is a Compose instance."
  [x]
  (instance? Compose x))

(defn lift-outer
  "Lift a value from the outer functor into Compose by wrapping each element
   in inner pure.
   Haskell: Compose . fmap pure
   (lift-outer Maybe [1 2 3]) => Compose(Vector, Maybe, [(Just 1) (Just 2) (Just 3)])

   WHY inner-ctx is explicit but outer-ctx is inferred: the outer value EXISTS,
   so infer-applicative-context can determine its type token. The inner context
   has no value to inspect \u2014 we're CREATING inner values via pure, so the caller
   must specify which applicative to produce."
  [inner-ctx fa]
  ;; The outer token is inferred from fa itself. The binding sits inside the mapped function, so
  ;; the inner context is in effect at the moment fmap actually calls it for each element, and not
  ;; only while this function is running.
  (Compose. (ap/infer-applicative-context fa) inner-ctx
    (fmap #(binding [ap/*context* (ap/infer-applicative-context inner-ctx)
                     ap/*context-value* inner-ctx]
             (pure %))
          fa)))

(defn lift-inner
  "Lift a value from the inner functor into Compose by wrapping in outer pure.
   Haskell: Compose . pure
   (lift-inner [] Maybe (just 42)) => Compose(Vector, Maybe, [(Just 42)])

   WHY both contexts are explicit: infer-applicative-context on (just 42) returns
   Just (the concrete deftype class), not Maybe (the protocol token needed for pure
   dispatch). Sum types like Maybe/Either have a protocol-level token distinct from
   their concrete constructors, so the caller must specify both."
  [outer-ctx inner-ctx ga]
  ;; Binding the outer token makes pure wrap ga in one outer layer; ga is stored as it is, so it
  ;; must already be a value of the inner applicative named by inner-ctx.
  (binding [ap/*context* (ap/infer-applicative-context outer-ctx)
            ap/*context-value* outer-ctx]
    (Compose. outer-ctx inner-ctx (pure ga))))
