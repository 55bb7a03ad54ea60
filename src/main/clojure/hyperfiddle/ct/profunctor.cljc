;; Provides the profunctor operations dimap, lmap and rmap over two protocols, and makes ordinary
;; functions profunctors by composing them. Callers use the public functions, which use satisfies?
;; to pick a protocol. dimap prefers Profunctor and falls back to ProfunctorLmapRmap; lmap and rmap
;; prefer ProfunctorLmapRmap and fall back to dimap. A value implementing neither protocol
;; therefore reaches the throw in dimap. The law predicates at the end build both sides of each law
;; with these functions and compare them, calling function results on one test input because
;; functions have no structural equality.
(ns ^{:doc "Profunctor \u2014 a bifunctor contravariant in the first argument, covariant in the second.\n   https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor.html\n\n   In Haskell: class Profunctor p where\n     dimap :: (a' -> a) -> (b -> b') -> p a b -> p a' b'\n     lmap  :: (a' -> a) -> p a b -> p a' b\n     rmap  :: (b -> b') -> p a b -> p a b'\n\n   A Profunctor is a type `p a b` that is a consumer of `a` (contravariant)\n   and a producer of `b` (covariant). `dimap` adapts both ends simultaneously:\n   pre-process the input with `a' -> a`, post-process the output with `b -> b'`.\n\n   The canonical example is functions: `p a b = a -> b`.\n     dimap f g h = g . h . f\n   Pre-compose with f (adapt input), post-compose with g (adapt output).\n\n   \u2500\u2500 Relationship to Bifunctor \u2500\u2500\n   Bifunctor and Profunctor look similar \u2014 both map over two type parameters \u2014\n   but they differ in variance:\n     Bifunctor:  covariant in BOTH     bimap :: (a->b) -> (c->d) -> p a c -> p b d\n     Profunctor: contra in first, co in second  dimap :: (a'->a) -> (b->b') -> p a b -> p a' b'\n   Note: in bimap the first function goes a->b (same direction as the result),\n   but in dimap the first function goes a'->a (reversed \u2014 contravariant).\n\n   Functions are Profunctors but NOT Bifunctors. A function `a -> b` has `a` in\n   input (contravariant) position. Pre-composing with `f :: a' -> a` goes in the\n   right direction for dimap but violates Bifunctor's composition law. See the\n   guard test in bifunctor.cljc that proves functions fail the Bifunctor laws.\n\n   \u2500\u2500 Relationship to Contravariant \u2500\u2500\n   `lmap` IS contravariant mapping on the first argument:\n     lmap :: (a' -> a) -> p a b -> p a' b\n   `rmap` IS covariant mapping (Functor) on the second argument:\n     rmap :: (b -> b') -> p a b -> p a b'\n   A Profunctor can be decomposed: lmap is Contravariant, rmap is Functor.\n\n   \u2500\u2500 Connection to optics \u2500\u2500\n   Profunctor optics encode lenses, prisms, traversals, grates, and more as\n   functions between profunctors:\n     type Optic p s t a b = p a b -> p s t\n   The constraints on `p` determine the optic's power:\n     Profunctor      \u2192 Iso        (Isomorphism)\n     Strong          \u2192 Lens       (see profunctor/strong.cljc)\n     Choice          \u2192 Prism      (see profunctor/choice.cljc)\n     Closed          \u2192 Grate      (see profunctor/closed.cljc)\n   Optic composition is ordinary function composition \u2014 this is the key insight\n   that makes profunctor optics elegant.\n\n   Laws (in Clojure syntax):\n     Identity:    (dimap identity identity pab) = pab\n     Composition: (dimap (comp f g) (comp h i) pab) = (dimap g h (dimap f i pab))\n     lmap id:     (lmap identity pab) = pab\n     rmap id:     (rmap identity pab) = pab\n     lmap comp:   (lmap (comp f g) pab) = (lmap g (lmap f pab))\n                  NOTE: reversed! lmap is contravariant \u2014 outer function applied first.\n     rmap comp:   (rmap (comp f g) pab) = (rmap f (rmap g pab))\n                  Standard covariant composition order.\n     Decomposition: (dimap f g pab) = (lmap f (rmap g pab))\n\n   Minimal complete definition: dimap  OR  (lmap AND rmap).\n\n   Instances defined in this file:\n     Function (clojure.lang.Fn / js/function) \u2014 the canonical profunctor.\n\n   Instances defined elsewhere:\n     Forget  \u2014 extraction profunctor.         (profunctor/forget.cljc)\n     Star    \u2014 Kleisli arrow profunctor.      (profunctor/star.cljc)\n     Tagged  \u2014 phantom-input profunctor.      (profunctor/tagged.cljc)"}
  hyperfiddle.ct.profunctor
  (:require [hyperfiddle.ct.function :refer [id]]
            [hyperfiddle.ct.clojure-helpers :refer [curry]]
            [hyperfiddle.rcf :refer [tests]]))

;; Implementations receive pab as the first argument so the protocol can dispatch on it, while the
;; public dimap takes pab last so it can be curried.
(defprotocol Profunctor
  "https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor.html#t:Profunctor
   Types with two parameters: contravariant in the first, covariant in the second.

   Laws:
     (dimap identity identity pab)             = pab                              — identity
     (dimap (comp f g) (comp h i) pab)         = (dimap g h (dimap f i pab))      — composition

   Minimal complete definition: -dimap."
  (-dimap [pab a'->a b->b']
    "dimap :: Profunctor p => (a' -> a) -> (b -> b') -> p a b -> p a' b'
     Adapt both input (contravariantly) and output (covariantly)."))

;; A type implementing only this protocol still works with dimap, which derives the result from
;; -lmap and -rmap without going back through lmap or rmap.
(defprotocol ProfunctorLmapRmap
  "https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor.html#v:lmap
   Alternative minimal complete definition for Profunctor.
   Implement BOTH -lmap and -rmap instead of -dimap when mapping one
   side at a time is more natural or efficient for your type.
   dimap is then derived as: dimap f g = lmap f . rmap g."
  (-lmap [pab f]
    "lmap :: Profunctor p => (a' -> a) -> p a b -> p a' b
     Contravariantly map the input, leaving the output unchanged.")
  (-rmap [pab f]
    "rmap :: Profunctor p => (b -> b') -> p a b -> p a b'
     Covariantly map the output, leaving the input unchanged."))

;; lmap and rmap are defined above dimap but call it in their fallback branch, so the var must
;; exist first.
(declare dimap)

(defn lmap
  "lmap :: Profunctor p => (a' -> a) -> p a b -> p a' b
   https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor.html#v:lmap
   Contravariantly map the input of a profunctor.
   lmap f = dimap f id.
   For functions: (lmap f h) = (comp h f) — pre-compose.

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [f...] [f pab])}
  ([f pab]
   ;; A type that implements both protocols uses its own -lmap here, not -dimap.
   (if (satisfies? ProfunctorLmapRmap pab)
     (-lmap pab f)
     ;; Passing id as the output map leaves the covariant side unchanged, so only the input is
     ;; adapted.
     (dimap f id pab)))
  ([f]
   ;; Single-argument arity: returns a closure waiting for pab, so (lmap f) can be passed around as
   ;; a pab-to-pab transformer.
   (fn [pab] (lmap f pab))))

(defn rmap
  "rmap :: Profunctor p => (b -> b') -> p a b -> p a b'
   https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor.html#v:rmap
   Covariantly map the output of a profunctor.
   rmap g = dimap id g.
   For functions: (rmap g h) = (comp g h) — post-compose.

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [g...] [g pab])}
  ([g pab]
   (if (satisfies? ProfunctorLmapRmap pab)
     (-rmap pab g)
     ;; Mirror of lmap's fallback: id on the input side, g on the output.
     (dimap id g pab)))
  ([g]
   (fn [pab] (rmap g pab))))

(defn dimap
  "dimap :: Profunctor p => (a' -> a) -> (b -> b') -> p a b -> p a' b'
   https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor.html#v:dimap
   Adapt both sides of a profunctor simultaneously.
   Dispatch: tries Profunctor.-dimap first, then derives from
   ProfunctorLmapRmap (lmap f (rmap g pab)), otherwise throws.

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [a'->a...] ^{:curried true} [a'->a b->b'...] [a'->a b->b' pab])}
  ([a'->a b->b' pab]
   ;; For a function h, (dimap inc str h) becomes (comp str h inc); with h = #(* 2 %) and input 3:
   ;; inc gives 4, h gives 8, str gives "8".
   (if (satisfies? Profunctor pab)
     (-dimap pab a'->a b->b')
     (do
       (when-not (satisfies? ProfunctorLmapRmap pab)
         (throw (ex-info "Object does not satisfy Profunctor or ProfunctorLmapRmap"
                         {:type (type pab)})))
       ;; The output is mapped first with -rmap, then the result's input is mapped with -lmap. That
       ;; second call dispatches on whatever -rmap returned, so that value must also satisfy
       ;; ProfunctorLmapRmap.
       (-lmap (-rmap pab b->b') a'->a))))
  ([a'->a b->b']
   (fn [pab] (dimap a'->a b->b' pab)))
  ;; With one argument the result accepts either (b->b' pab), finishing the call, or just b->b',
  ;; which returns the two-argument closure above.
  ([a'->a]
   (fn
     ([b->b' pab] (dimap a'->a b->b' pab))
     ([b->b']     (dimap a'->a b->b')))))

;; Functions are the canonical profunctor: dimap f g h = g . h . f
(extend-type #?(:clj clojure.lang.Fn :cljs function)
  Profunctor
  ;; comp applies its rightmost function first: f adapts the input, h runs, then g adapts the
  ;; output. Only clojure.lang.Fn values (native functions in ClojureScript) get this instance;
  ;; keywords and maps, which are callable through IFn, are not covered.
  (-dimap [h f g] (comp g h f)))

;; ────────────────────────────────────────────────────────────────────────────
;; Profunctor laws — as playable predicate functions.
;;
;; Each takes the values that appear in the law plus a `:test-input` for fn
;; comparison.
;; ────────────────────────────────────────────────────────────────────────────

(defn identity-law
  "Identity law: (dimap identity identity pab) = pab.
   dimap with identity on both sides must not change the profunctor."
  [pab & {:keys [test-input] :or {test-input 0}}]
  ;; fn? decides how to compare. Functions are called once on test-input, which defaults to 0 and
  ;; is passed as a keyword argument, such as :test-input 5. Other values are compared with =, so
  ;; their type needs a meaningful equality.
  (if (fn? pab)
    (= ((dimap id id pab) test-input) (pab test-input))
    (= (dimap id id pab) pab)))

(defn composition-law
  "Composition law:
     (dimap (comp f g) (comp h i) pab) = (dimap g h (dimap f i pab))
   One-pass dimap of composed functions = two-pass sequential dimap."
  [f g h i pab & {:keys [test-input] :or {test-input 0}}]
  ;; Both sides run g, f, pab, i and h in that order. With f = inc, g = #(* 2 %), pab = identity, i
  ;; = #(* 10 %), h = str and test-input 3: 6, 7, 7, 70, "70".
  (let [lhs (dimap (comp f g) (comp h i) pab)
        rhs (dimap g h (dimap f i pab))]
    ;; Only lhs is checked with fn?, and the comparison is made at one input, so true means the
    ;; sides agree at test-input.
    (if (fn? lhs)
      (= (lhs test-input) (rhs test-input))
      (= lhs rhs))))

(defn lmap-identity-law
  "lmap identity law: (lmap identity pab) = pab."
  [pab & {:keys [test-input] :or {test-input 0}}]
  (if (fn? pab)
    ;; lmap with id on a function falls back to dimap, giving (comp id pab id).
    (= ((lmap id pab) test-input) (pab test-input))
    (= (lmap id pab) pab)))

(defn rmap-identity-law
  "rmap identity law: (rmap identity pab) = pab."
  [pab & {:keys [test-input] :or {test-input 0}}]
  (if (fn? pab)
    ;; Same pattern as the lmap identity check, with id on the output side.
    (= ((rmap id pab) test-input) (pab test-input))
    (= (rmap id pab) pab)))

(defn lmap-composition-law
  "lmap composition law (contravariant — reversed!):
     (lmap (comp f g) pab) = (lmap g (lmap f pab))"
  [f g pab & {:keys [test-input] :or {test-input 0}}]
  ;; For functions, lhs is pab after (comp f g) and rhs is pab after f after g. Both run g first,
  ;; which is why the nesting on the right is reversed.
  (let [lhs (lmap (comp f g) pab)
        rhs (lmap g (lmap f pab))]
    (if (fn? lhs)
      (= (lhs test-input) (rhs test-input))
      (= lhs rhs))))

(defn rmap-composition-law
  "rmap composition law (covariant — standard order):
     (rmap (comp f g) pab) = (rmap f (rmap g pab))"
  [f g pab & {:keys [test-input] :or {test-input 0}}]
  ;; For functions, both sides run pab, then g, then f.
  (let [lhs (rmap (comp f g) pab)
        rhs (rmap f (rmap g pab))]
    (if (fn? lhs)
      (= (lhs test-input) (rhs test-input))
      (= lhs rhs))))

(defn decomposition-law
  "Decomposition: (dimap f g pab) = (lmap f (rmap g pab))."
  [f g pab & {:keys [test-input] :or {test-input 0}}]
  ;; Functions do not implement ProfunctorLmapRmap, so for them rhs is (dimap f id (dimap id g
  ;; pab)), and both sides are built by -dimap.
  (let [lhs (dimap f g pab)
        rhs (lmap f (rmap g pab))]
    (if (fn? lhs)
      (= (lhs test-input) (rhs test-input))
      (= lhs rhs))))
