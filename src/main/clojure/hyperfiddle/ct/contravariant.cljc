;; Defines a Contravariant protocol and the helpers that adapt a consumer's input, and gives
;; Predicate as the one consumer type built here. Every public helper (contramap, its alias >$<,
;; >$, $< and >$$<) ends in a call to the protocol method -contramap on the consumer value. So a
;; type only needs to implement -contramap to support all of them. Predicate wraps a one-argument
;; test: it can be called as a function, combines with another Predicate by conjunction, compares
;; and hashes by its wrapped function, and gets a Monoid mempty through a multimethod registration.
(ns ^{:doc "Contravariant functor — structure-preserving transformation that reverses arrows.
   https://hackage.haskell.org/package/base/docs/Data-Functor-Contravariant.html

   Where Functor maps covariant outputs (fmap transforms what comes OUT),
   Contravariant maps contravariant inputs (contramap transforms what goes IN).
   The mnemonic: Functor = producer, Contravariant = consumer.

   A Contravariant functor `f` is a type constructor that consumes values.
   `contramap g fb` adapts a consumer of `b` to consume `a` by pre-processing
   with `g :: a -> b`. This is the dual of Functor:

     Functor:       (a -> b) -> f a -> f b    post-compose on output
     Contravariant: (a -> b) -> f b -> f a    pre-compose on input

   Note the reversal: a function `a -> b` lets you go from `f b` to `f a`,
   not from `f a` to `f b`. This is why the composition law reverses order.

   Laws (in Clojure syntax):
     Identity:    (contramap identity fb) = fb
     Composition: (contramap (comp f g) fb) = (contramap g (contramap f fb))
                  NOTE: reversed vs Functor! contramap (f . g) = contramap g . contramap f
                  This is because contravariance reverses composition order.
                  Functor says: fmap (f . g) = fmap f . fmap g
                  Contravariant says: contramap (f . g) = contramap g . contramap f

   In Haskell: class Contravariant f where
     contramap :: (a -> b) -> f b -> f a

   \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550
   WHY CONTRAVARIANT EXISTS \u2014 the input side of profunctor optics
   \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550

   Profunctor optics encode lenses, traversals, and prisms as:
     type Optic p s t a b = p a b -> p s t

   A Profunctor p is Contravariant in its FIRST parameter (input) and Functor
   (covariant) in its SECOND parameter (output). The read-only optic witness
   Forget r a b = (a -> r) has a phantom `b` — making it Contravariant in b.
   This is what powers `view`: the optic's output type is discarded, only the
   focused value extraction survives.

   Without Contravariant, Forget cannot declare its phantom-b behavior, and
   the `phantom` function (which converts between phantom type parameters)
   has no protocol to dispatch on.

   \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550

   Phantom types:
   A type that is BOTH Functor and Contravariant has a phantom type parameter —
   the parameter carries no runtime data. `phantom` witnesses this:
     phantom :: (Functor f, Contravariant f) => f a -> f b
   Const is the canonical example: Const a b is Functor in b (no-op fmap)
   AND Contravariant in b (no-op contramap), because b is phantom.

   Relationship to Profunctor:
     A Profunctor p a b is Contravariant in `a` and Functor (covariant) in `b`.
     dimap f g = lmap f . rmap g, where lmap is contravariant and rmap is covariant.
     Contravariant is the 'input side' of a Profunctor.

   NOT a Contravariant — functions:
     Functions (a -> b) are Profunctor via lmap (contravariant on input) and
     Functor via fmap (covariant on output). But Contravariant operates on the
     LAST type parameter — for functions, that's the output, which is covariant.
     Functions are NOT Contravariant. Haskell uses the Predicate newtype
     (a -> Bool) to specialize to a single-parameter type that IS Contravariant.

   NOT a Contravariant — collections:
     Lists, vectors, Maybe, Either — these are all covariant (Functors).
     You cannot consume a list contravariantly because its elements are
     outputs, not inputs. Only types in 'input position' are Contravariant.

   Instances defined in this file:
     Predicate — wraps (a -> Bool), the canonical Contravariant consumer.

   Instances defined elsewhere:
     Const — contramap is no-op (phantom b).     (const.cljc)
     Forget — contramap is no-op (phantom b).    (profunctor/forget.cljc)

   Not implemented:
     Divisible / Decidable — contravariant analogs of Applicative / Alternative.
     https://hackage.haskell.org/package/contravariant/docs/Data-Functor-Contravariant-Divisible.html
     Predicate's Divisible instance would combine predicates via conjunction.
     Op, Comparison, Equivalence — Haskell newtypes that exist for type-system
     reasons (attaching typeclass instances). In Clojure, lmap and plain
     functions cover these use cases without wrapping."}
  hyperfiddle.ct.contravariant
  (:require [hyperfiddle.ct.function :refer [const]]
            [hyperfiddle.ct.functor :refer [Functor fmap]]
            [hyperfiddle.ct.semigroup :refer [Semigroup <>]]
            [hyperfiddle.ct.monoid :as monoid :refer [Monoid mempty]]
            [hyperfiddle.ct.clojure-helpers :refer [curry]]
            [hyperfiddle.rcf :refer [tests]]))

; ── Contravariant ─────────────────────────────────────────────────────────────

(defprotocol Contravariant
  "https://hackage.haskell.org/package/base/docs/Data-Functor-Contravariant.html#t:Contravariant
   Types whose input can be contravariantly mapped — consumers that can be
   adapted to accept different input by pre-processing.

   Laws:
     (contramap identity fb)        = fb                                — identity
     (contramap (comp f g) fb)      = (contramap g (contramap f fb))    — composition

   Minimal complete definition: -contramap."
  ;; The consumer comes first here, unlike in contramap, so that protocol dispatch happens on the
  ;; consumer's type rather than on the adapter function.
  (-contramap [fb a->b] "contramap :: Contravariant f => (a -> b) -> f b -> f a
     Pre-process input: adapt a consumer of b into a consumer of a."))

;; This is the public entry point; it takes the adapter first so it can be partially applied and
;; threaded, then swaps the arguments before calling the protocol method.
(defn ^{:curried true} contramap
  "contramap :: Contravariant f => (a -> b) -> f b -> f a
   https://hackage.haskell.org/package/base/docs/Data-Functor-Contravariant.html#v:contramap
   Adapt a contravariant functor's input by pre-processing with a->b.

   Where fmap transforms outputs, contramap transforms inputs:
     (fmap inc (just 1))      → (just 2)    — transform what comes out
     (contramap inc predicate) → ...        — transform what goes in

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [a->b...] [a->b fb])}
  ;; The one-argument arity returns a closure, so ((contramap count) p) behaves the same as
  ;; (contramap count p).
  ([a->b] (fn [fb] (contramap a->b fb)))
  ([a->b fb] (-contramap fb a->b)))

;; def captures the function value that contramap holds at load time. If contramap is later
;; redefined, >$< keeps calling the old function until this form is evaluated again.
(def ^{:doc "Alias for `contramap`.
   https://hackage.haskell.org/package/base/docs/Data-Functor-Contravariant.html#v:-62--36--60-"}
  >$< contramap)

(defn ^{:curried true} >$
  ">$ :: Contravariant f => b -> f b -> f a
   https://hackage.haskell.org/package/base/docs/Data-Functor-Contravariant.html#v:-62--36-
   Replace the input type, ignoring the original. Contravariant analog of <$.
   (>$ b fb) = (contramap (const b) fb)

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [b...] [b fb])}
  ([b] (fn [fb] (>$ b fb)))
  ;; This goes through contramap with a constant adapter, so the consumer always sees b whatever it
  ;; is given. For example, (>$ 4 (->Predicate even?)) answers true for every input.
  ([b fb] (contramap (const b) fb)))

(defn ^{:curried true} $<
  "$< :: Contravariant f => f b -> b -> f a
   https://hackage.haskell.org/package/base/docs/Data-Functor-Contravariant.html#v:-36--60-
   Flipped >$.

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [fb...] [fb b])}
  ([fb] (fn [b] ($< fb b)))
  ;; This only flips the arguments and defers to >$, so both functions give the same result: ($< p
  ;; 4) is the same as (>$ 4 p).
  ([fb b] (>$ b fb)))

(defn ^{:curried true} >$$<
  ">$$< :: Contravariant f => f b -> (a -> b) -> f a
   https://hackage.haskell.org/package/base/docs/Data-Functor-Contravariant.html#v:-62--36--36--60-
   Flipped contramap — the contravariant analog of <&> (flipped fmap).
   Useful for threading: (-> my-predicate (>$$< inc) (>$$< str)).

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [fb...] [fb a->b])}
  ([fb] (fn [a->b] (>$$< fb a->b)))
  ;; The consumer comes first so that -> threading works. Each step wraps the previous one, so the
  ;; adapter added last runs first on the input.
  ([fb a->b] (contramap a->b fb)))

; ── Phantom types ─────────────────────────────────────────────────────────────

(defn phantom
  "phantom :: (Functor f, Contravariant f) => f a -> f b
   https://hackage.haskell.org/package/base/docs/Data-Functor-Contravariant.html#v:phantom
   Convert between phantom type parameters. Only possible when the type
   parameter carries no data — i.e., the type is both Functor AND Contravariant.

   Implementation: fmap (const ()) then contramap (const ()) — both are no-ops
   on phantom parameters, so the round-trip works.

   The canonical example is Const: (phantom (->Const 42)) = (->Const 42)
   regardless of the phantom type parameters."
  [fa]
  ;; fa must satisfy both Functor and Contravariant, because fmap runs before contramap. Predicate
  ;; implements no Functor in this namespace, so it is not a valid argument here.
  (->> fa (fmap (const ())) (contramap (const ()))))

; ── Laws ───────────────────────────────────────────────────────────────────────

(defn identity-law
  "Identity law: (contramap identity fb) = fb.
   Mapping identity must not change the structure."
  [fb]
  ;; This checks the law with =, so the result depends on the type's equality. For a Predicate, =
  ;; compares the wrapped function objects, not how the two predicates behave.
  (= (contramap identity fb) fb))

(defn composition-law
  "Composition law: (contramap (comp f g) fb) = (contramap g (contramap f fb)).
   NOTE: reversed compared to Functor! This is because contravariance
   reverses the direction of composition.
   Functor:       fmap (f . g) = fmap f . fmap g           (covariant)
   Contravariant: contramap (f . g) = contramap g . contramap f  (contravariant)"
  [f g fb]
  ;; Trace with f = inc, g = #(* 2 %) and input 3. The left side computes (inc (* 2 3)) = 7 and
  ;; tests 7. On the right, the inner contramap gives p∘inc and the outer one gives (p∘inc)∘g,
  ;; which also tests 7.
  (= (contramap (comp f g) fb)
     (contramap g (contramap f fb))))

; ── Predicate ──────────────────────────────────────────────────────────────────

(declare ->Predicate)
(deftype Predicate [f]
  Semigroup
  (-<> [this other]
    ;; Conjunction through and short-circuits: other's test runs only when f returns truthy. The
    ;; result is the raw value returned, not a forced boolean. other must be a Predicate, because
    ;; its field is read directly.
    (->Predicate #(and (f %) ((.-f ^Predicate other) %))))
  Contravariant
  ;; The adapter runs before the wrapped test. For example, (contramap count (->Predicate even?))
  ;; applied to "abc" computes count 3, then even? gives false.
  (-contramap [this a->b] (->Predicate (comp f a->b)))
  #?@(:clj [clojure.lang.IFn
            ;; Calling a Predicate as a function applies the wrapped test directly, so it can be
            ;; passed anywhere a plain one-argument function is expected.
            (invoke [this a] (f a))
            Object
            (toString [this] (str "#Predicate[" (pr-str f) "]"))
            ; value semantics: equal when the wrapped test functions are equal
            (hashCode [this]
              ;; The hash mixes the type symbol's hash with f's hash, so a Predicate never hashes
              ;; like its bare function. Predicates whose f values are equal get equal hashes,
              ;; which keeps hashCode consistent with equals.
              (clojure.lang.Murmur3/mixCollHash (hash 'hyperfiddle.ct.contravariant/Predicate) (hash f)))
            (equals [this other]
              ;; The result is true only against another Predicate. Clojure functions compare by
              ;; reference, so two separately created but identical lambdas make unequal
              ;; Predicates.
              (and (instance? Predicate other) (= f (.-f ^Predicate other))))]
      :cljs [IFn
             (-invoke [this a] (f a))
             Object
             (toString [this] (str "#Predicate[" (pr-str f) "]"))
             IHash
             (-hash [this]
               ;; This mirrors the JVM hash: the same type symbol mixed with f's hash, which keeps
               ;; it consistent with -equiv below.
               (mix-collection-hash (hash 'hyperfiddle.ct.contravariant/Predicate) (hash f)))
             IEquiv
             (-equiv [this other]
               ;; This matches the JVM equals rule: the other value must be a Predicate whose
               ;; wrapped f is = to this one.
               (and (instance? Predicate other) (= f (.-f other))))
             IPrintWithWriter
             ;; Printing delegates to toString, so ClojureScript output matches the JVM form
             ;; #Predicate[...].
             (-pr-writer [this writer _opts] (-write writer (.toString this)))]))

#?(:clj
   ;; Without this method, the JVM REPL and pr would use the default deftype printing instead of
   ;; the toString form.
   (defmethod print-method Predicate [v ^java.io.Writer w]
     (.write w (.toString ^Predicate v))))

; ── Monoid for Predicate ──────────────────────────────────────────────────────
;
; <> = and, mempty = constantly true.

(extend-type Predicate
  Monoid)

;; This is registered under the Predicate key. The constant true test is the unit for the and-based
;; <>: (<> mempty p) evaluates (and true (p x)), which returns p's result unchanged.
(defmethod monoid/-mempty Predicate [] (->Predicate (constantly true)))

; ── Unwrap — expose the underlying test function ───────────────────────────────

(defn getPredicate
  "getPredicate :: Predicate a -> a -> Bool
   Unwrap the Predicate to its underlying test function."
  [^Predicate p]
  ;; This returns the stored test function itself, so calling it skips any Predicate wrapping. The
  ;; type hint means the argument is expected to be a Predicate.
  (.-f p))

(defn predicate?
  "Test if a value is a Predicate instance."
  [x]
  ;; This checks for the concrete deftype, so a plain function is not a Predicate even though both
  ;; can be called the same way.
  (instance? Predicate x))
