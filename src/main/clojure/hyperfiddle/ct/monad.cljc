(ns ^{:doc "Monad — sequential computation with dependent steps.
   https://hackage.haskell.org/package/base/docs/Control-Monad.html

   In Haskell: class Applicative m => Monad m where
     (>>=) :: m a -> (a -> m b) -> m b

   A Monad extends Applicative with the ability to SEQUENCE computations
   where each step can depend on the result of the previous one. This is
   the key difference from Applicative, where computations are independent:
   - Applicative: combine independent results — (<*> mf mx) doesn't let
     mf influence which mx to run.
   - Monad: chain dependent steps — (>>= ma f) passes the result of ma
     to f, which decides what computation to produce next.

   Laws (in Clojure syntax):
     Left identity:  (>>= (return a) k) = (k a)
     Right identity: (>>= m return) = m
     Associativity:  (>>= (>>= m k) h) = (>>= m (fn [x] (>>= (k x) h)))

   Derived law (Functor consistency):
     (fmap f xs) = (>>= xs (comp return f))
   This must hold for every Monad — it ensures the Functor and Monad
   agree on what 'mapping' means.

   Hierarchy:
     Functor → Applicative → Monad
   Since GHC 7.10 (the AMP — Applicative-Monad Proposal), every Monad is
   required to be an Applicative. return = pure, and ap can be derived from
   bind: (<*> mf mx) = (>>= mf (fn [f] (fmap f mx))). See fapplyT below.

   Context machinery — why there is no monad/*context*:
   Monad reuses applicative/*context*. Since return = pure and both need
   the same type-level dispatch, a separate context var would be redundant
   and error-prone. Use (A/with-context <type> ...) for all monadic code.

   valid-bind-return-value? — relaxed type postcondition:
   In Haskell, (>>=) :: m a -> (a -> m b) -> m b — the result must be
   in m. In Clojure, types are messy: MetaFn is a subtype of Fn,
   (type +) ≠ (type -) on CLJ, PersistentArrayMap and PersistentHashMap
   share no subtype relation. Rather than a brittle type= check, bind
   uses a multimethod that defaults to isa? and allows per-type overrides.

   Instances in this file:
   - Delay — lazy: outer delay keeps result lazy, inner force unwraps
   - Function (Reader monad) — f >>= k = (fn [r] (k (f r) r))
   - Vector, Seq, Set — nondeterminism monad: xs >>= f = concatMap f xs

   Instances in other files:
   - Either (Right/Left) — either.cljc
   - Maybe (Just/Nothing) — maybe.cljc
   - Reader — monad_reader.cljc (proper defrecord, no partial trade-off)"}
  hyperfiddle.ct.monad
  (:require [hyperfiddle.ct.function :refer [id flip]]
            [hyperfiddle.ct.functor :refer [fmap]]
            [hyperfiddle.ct.applicative :as A :refer [Applicative pure *>]]
            [hyperfiddle.ct.clojure-helpers :refer [ensure-superclass!]]))

;; Instances are attached with extend-type further down, and by other namespaces for their own
;; types.
(defprotocol Monad
  "https://hackage.haskell.org/package/base/docs/Control-Monad.html#t:Monad
   Bind: feed the result of one computation into a function that produces
   the next computation.

   Laws (see ns docstring): left identity, right identity, associativity.

   Minimal complete definition: -bind.

   IMPORTANT: each -bind implementation is responsible for binding
   ap/*context* to its own type token (e.g., Identity, Either) so that
   return/pure inside the a->mb callback produces values of the correct
   type. The generic `bind` wrapper cannot do this — it doesn't know
   which token to use for a given monadic type."
  (-bind [ma a->mb] ">>= :: m a -> (a -> m b) -> m b"))

(ensure-superclass! Monad Applicative)

(defprotocol MonadJoin
  "https://hackage.haskell.org/package/base/docs/Control-Monad.html#v:join
   Optional override for join (flatten). Default: (>>= mma id).
   Override when flattening can be done more efficiently than a full bind."
  (-join [mma] "join :: Monad m => m (m a) -> m a"))

(defprotocol MonadDiscard
  "https://hackage.haskell.org/package/base/docs/Control-Monad.html#v:-62--62-
   Optional override for >> (then/discard). Default: delegates to *> (Applicative
   sequencing — see hyperfiddle.ct.applicative/*>). Post-AMP, >> = *> for lawful
   instances. Override when discarding the first value has a cheaper path."
  (_>> [ma mb] ">> :: forall a b. m a -> m b -> m b"))

;; Defined as a multimethod rather than a protocol so that any type can relax or tighten the check
;; with a defmethod, without touching bind.
(defmulti valid-bind-return-value?
  "Monadic bind should produce a value of the same monadic type as its input.
   But Clojure's type system doesn't enforce this, and types are messy:
   - MetaFn <: Fn — subtype relationship
   - (type +) ≠ (type -) in CLJ, but equal in CLJS
   - PersistentArrayMap ≮: PersistentHashMap — no subtype relation
   Dispatches on (type input). Override per type to relax or tighten."
  ;; Only the input's type picks the method. Multimethod lookup follows isa?, so a concrete class
  ;; such as PersistentVector reaches the method registered for the IPersistentVector interface.
  (fn [input output] (type input)))

(defmethod valid-bind-return-value? :default [input output]
  ;; The output's type must be the input's type or a subtype of it. For example, an input of
  ;; PersistentArrayMap and an output of PersistentHashMap fail this check.
  (isa? (type output) (type input)))

(defn bind
  ">>= :: m a -> (a -> m b) -> m b
   https://hackage.haskell.org/package/base/docs/Control-Monad.html#v:-62--62--61-
   Feed the result of monadic value ma into function a->mb.
   Post: result must pass valid-bind-return-value? — catches a->mb functions
   that return the wrong monadic type."
  [ma a->mb]
  {:post [(valid-bind-return-value? ma %)]}
  ;; When assertions are enabled, a failing postcondition throws AssertionError rather than
  ;; returning the mistyped value.
  (-bind ma a->mb))

(def ^{:doc ">>= :: m a -> (a -> m b) -> m b. Alias for bind.
   https://hackage.haskell.org/package/base/docs/Control-Monad.html#v:-62--62--61-"} >>= bind)

(def ^{:doc "=<< :: (a -> m b) -> m a -> m b. Flipped bind — function first, value second.
   https://hackage.haskell.org/package/base/docs/Control-Monad.html#v:-61--60--60-"} =<< (flip bind))

(defn >>
  ">> :: forall a b. m a -> m b -> m b
   https://hackage.haskell.org/package/base/docs/Control-Monad.html#v:-62--62-
   Sequence two monadic actions, discarding the first value. Both effects
   run. Dispatches to MonadDiscard override if available, otherwise falls
   back to Applicative *>."
  [ma mb]
  ;; The override is looked up on ma only, so mb's type plays no part in choosing the path.
  (if (satisfies? MonadDiscard ma)
    (_>> ma mb)
    (*> ma mb)))

(defn join
  "join :: Monad m => m (m a) -> m a
   https://hackage.haskell.org/package/base/docs/Control-Monad.html#v:join
   Flatten one level of monadic nesting. Dispatches to MonadJoin override
   if available, otherwise derives from bind: (>>= mma id)."
  [mma]
  ;; Without an override, binding with id returns each inner value as the callback's result. For
  ;; example, [[1 2] [3]] flattens to [1 2 3] through the vector instance.
  (if (satisfies? MonadJoin mma)
    (-join mma)
    (>>= mma id)))

(defn return
  "return = pure. A natural transformation η : Id → m.
   https://hackage.haskell.org/package/base/docs/Control-Monad.html#v:return
   The 2-arity is ergonomic sugar for Clojure's lack of typeclass inference.
   The context MUST match the ambient monadic context — using a different
   context would be a type error (injecting a value into the wrong monad)."
  ;; The explicit ctx is handed straight to pure; the one-argument form relies on whatever
  ;; *context* is currently bound, usually by the enclosing -bind.
  ([ctx a] (pure ctx a))
  ([a] (pure a)))

(defn fapplyT
  "Default fapply derived from bind (per the AMP — Applicative-Monad Proposal).
   (<*>) mf mx = mf >>= (fn [f] (fmap f mx))
   https://hackage.haskell.org/package/base/docs/Control-Monad.html#v:ap
   Use this as the -fapply body when the Monad instance is primary and
   you want Applicative for free."
  [mf ma]
  ;; Each function in mf is mapped over all of ma, in order. For example, with vectors, [inc dec]
  ;; and [10 20] give [11 21 9 19].
  (>>= mf (fn [f] (fmap f ma))))

(def ^{:doc "ap :: Monad m => m (a -> b) -> m a -> m b. Monadic ap via bind.
   https://hackage.haskell.org/package/base/docs/Control-Monad.html#v:ap
   Haskell: ap mf mx = mf >>= (\\f -> fmap f mx).
   Post-AMP, ap = <*> for all lawful instances — the Monad and Applicative
   must agree. This version goes through bind (correctness-by-construction).
   Use fapply from applicative.cljc for the Applicative <*> directly."} ap fapplyT)

;; The composed function does no work until it is called; each call binds a fresh (f a) into g.
(defn >=>
  ">=> :: Monad m => (a -> m b) -> (b -> m c) -> (a -> m c)
   https://hackage.haskell.org/package/base/docs/Control-Monad.html#v:-62--61--62-
   Left-to-right Kleisli composition — the monad analog of function composition,
   but for monadic functions (a -> m b). Chains a->mb into b->mc.
   (>=> f g) = (fn [x] (>>= (f x) g))"
  [f g] (fn [a] (>>= (f a) g)))

(def ^{:doc "<=< :: Monad m => (b -> m c) -> (a -> m b) -> (a -> m c)
   https://hackage.haskell.org/package/base/docs/Control-Monad.html#v:-60--61--60-
   Right-to-left Kleisli composition — flipped >=>. The monad analog of comp.
   (<=< g f) = (>=> f g)"} <=< (flip >=>))

(defn filterM
  "filterM :: Applicative m => (a -> m Bool) -> [a] -> m [a]
   https://hackage.haskell.org/package/base/docs/Control-Monad.html#v:filterM
   Monadic filter — the predicate returns a monadic Bool. Collects elements
   for which the predicate returns a truthy value inside the monad.

   Uses a left fold (reduce) instead of right-recursive bind chains, so
   eager monads (Identity, Vector, Either, etc.) run in O(1) stack.
   Empty input returns (pure []) — caller must ensure applicative context."
  [pred coll]
  ;; Calling seq first makes both nil and an empty collection take the (pure []) branch.
  (let [items (seq coll)]
    (if (not items)
      (pure [])
      ;; The first element is split off so it can build the seed accumulator; reduce then folds
      ;; over the remaining elements only.
      (let [[x & xs] items]
        ;; Each step binds the accumulator produced so far, then binds the predicate for x, and
        ;; returns the accumulator with x appended only when the predicate's value is truthy.
        (reduce (fn [m-acc x]
                  (>>= m-acc (fn [acc]
                               (>>= (pred x) (fn [keep?]
                                               (return (if keep? (conj acc x) acc)))))))
                (>>= (pred x) (fn [keep?] (return (if keep? [x] []))))
                xs)))))

(defn replicateM
  "replicateM :: Applicative m => Int -> m a -> m [a]
   https://hackage.haskell.org/package/base/docs/Control-Monad.html#v:replicateM
   Execute action n times, collecting results into a vector.

   Uses a left fold (reduce) instead of right-recursive bind chains, so
   eager monads run in O(1) stack. n ≤ 0 returns (pure []) — caller must
   ensure applicative context."
  [n ma]
  ;; Negative counts are treated the same as zero.
  (if (<= n 0)
    (pure [])
    ;; Every step re-runs ma for each accumulator, so in the vector monad the result grows
    ;; multiplicatively.
    (reduce (fn [m-acc _]
              (>>= m-acc (fn [acc]
                           (>>= ma (fn [a] (return (conj acc a)))))))
            ;; The seed already holds one run of ma, so n = 1 returns just this seed, because
            ;; (range 0) is empty.
            (>>= ma (fn [a] (return [a])))
            ;; n - 1 further runs follow the seed. For example, n = 3 with ma = [0 1] yields 2 × 2
            ;; × 2 = 8 vectors, from [0 0 0] to [1 1 1].
            (range (dec n)))))

#?(:clj
   (defmacro mlet
     "Monadic do-notation — syntactic sugar for nested bind.
   https://www.haskell.org/onlinereport/haskell2010/haskellch3.html#x8-470003.14

   Desugars bindings into nested bind calls:

     (mlet [a ma, b (f a)] (g a b))
     ;; becomes:
     (bind ma (fn [a] (bind (f a) (fn [b] (g a b)))))

   Each binding's expression can reference ALL previous bindings — this is
   what makes it monadic (dynamic structure). Compare with alet, where
   bindings must be independent (static structure).

   Desugaring rules (Haskell Report §3.14, adapted):

     (mlet []              body+) =  (do body+)        ; implicit do
     (mlet [p e & rest]    body+) =  (bind e (fn [p] (mlet [& rest] body+)))
     (mlet [:let v & rest] body+) =  (let v (mlet [& rest] body+))

   Multiple body forms are supported (implicit do, last value wins) —
   Haskell's terminal case is a single expression; this extends it.

   :let — non-monadic local bindings:

     (mlet [a (just 1)
            :let [x (inc a)]
            b (just (* x 10))]
       (return (+ a b)))

   Nondeterminism — list comprehension via the list monad:

     (mlet [x [1 2 3]
            y [:a :b]]
       [[x y]])
     ;=> [[1 :a] [1 :b] [2 :a] [2 :b] [3 :a] [3 :b]]

   Destructuring works (via fn destructuring):

     (mlet [{:keys [x y]} (return {:x 1 :y 2})]
       (return (+ x y)))

   ⚠ Destructuring failure is a runtime exception (NPE, ClassCastException),
   NOT a monadic fail/short-circuit. Haskell desugars refutable patterns
   through MonadFail; Clojure has no MonadFail — fn destructuring throws.

   Use _ to discard a result (sequence for effects only):

     (mlet [_ side-effect
            x (compute)]
       (return x))

   Note: _ desugars to (bind e (fn [_] ...)) — i.e. >>= with a discarding
   lambda, not >> (MonadDiscard). These are semantically equivalent for all
   lawful instances; >> may only differ in performance (avoiding a closure).

   The body must return a monadic value — no auto-wrapping in return.
   This matches Haskell: do { x } does NOT wrap x in return.

   Why no :when — Haskell's do-notation has no guards. guard is a separate
   function in Control.Monad requiring Alternative/MonadPlus:
     guard :: Alternative f => Bool -> f ()
   Baking it into do-notation conflates independent typeclass hierarchies.
   Use explicit branching instead: (if cond [x] []) for the list monad.

   alet vs mlet — the Applicative/Monad boundary:
   alet analyzes bindings at compile time, partitions into independent roots,
   and generates optimal lifting (fmap/liftA2/liftA3). mlet is inherently
   sequential — each step may determine the next. alet's ~110-line
   implementation reflects static analysis; mlet's ~10 lines reflect that
   there's nothing to optimize.

   See also: >=> and <=< for function-level Kleisli composition (the
   analog of mlet for (a -> m b) functions rather than values)."
     [bindings & body]
     {:pre [(vector? bindings) (even? (count bindings))]}
     ;; Each recursive expansion consumes one binding pair, so the vector shrinks by two until this
     ;; base case splices the body into a do.
     (if (empty? bindings)
       `(do ~@body)
       (let [[sym expr & more] bindings]
         ;; When :let is in symbol position, its paired expression is a let binding vector rather
         ;; than a monadic value, so it is spliced into let without calling bind.
         (if (= sym :let)
           ; :let — non-monadic binding, passes through to let
           `(clojure.core/let ~expr (mlet ~(vec more) ~@body))
           ; monadic bind — desugar to (bind expr (fn [sym] <rest>))
           `(bind ~expr (clojure.core/fn [~sym] (mlet ~(vec more) ~@body))))))))

;; Built-in instances.

(extend-type #?(:clj clojure.lang.Delay :cljs Delay)
  Monad
  ;; The callback runs, and the inner delay is forced, only when the resulting outer delay is
  ;; itself forced; bind itself never evaluates ma.
  (-bind [ma a->mb]
    (delay
      ;; The binding sits inside the delay body because a dynamic binding established at bind time
      ;; would no longer be in effect when the delay is later forced.
      (binding [A/*context* #?(:clj clojure.lang.Delay :cljs Delay)]
        (force (a->mb (force ma)))))))

; Reader monad: the environment r is passed to both steps
(extend-type #?(:clj clojure.lang.Fn :cljs function)
  Monad
  ;; The environment r goes to f, and then again to the function that k returns. For example, with
  ;; f = inc, k = (fn [a] (fn [r] (+ a r))) and r = 3, the result is (+ 4 3) = 7.
  (-bind [f k] (fn [r] ((k (f r)) r))))

;; Checking both sides with fn? accepts any pair of functions, so MetaFn results and distinct
;; classes per function still pass.
(defmethod valid-bind-return-value? #?(:clj clojure.lang.Fn :cljs function) [input output]
  (and (fn? input) (fn? output)))

(defn- bind-vec
  "Nondeterminism bind into a vector: concatMap f xs, collected into []."
  [ma a->mb]
  ;; into runs eagerly, so the binding is still in effect for every callback call. For example,
  ;; binding [1 2] with (fn [x] [x x]) gives [1 1 2 2].
  (binding [A/*context* #?(:clj clojure.lang.IPersistentVector :cljs PersistentVector)]
    (into [] (mapcat a->mb) ma)))

(defn- bind-seq
  "Nondeterminism bind as a lazy seq: concatMap f xs, preserving laziness."
  [ma a->mb]
  (let [ctx #?(:clj clojure.lang.ISeq :cljs ISeq)]
    ;; The binding is placed inside each callback because mapcat is lazy: elements realized after
    ;; bind-seq returns would otherwise run with whatever context is ambient at that later time.
    (mapcat (fn [a] (binding [A/*context* ctx] (a->mb a))) ma)))

(defn- bind-set
  "Nondeterminism bind into a set: concatMap f xs, collected into #{}.
   Uses (empty ma) to preserve sorted-set type."
  [ma a->mb]
  (binding [A/*context* #?(:clj clojure.lang.IPersistentSet :cljs IPersistentSet)]
    ;; Starting from (empty ma) keeps sorted sets sorted, and equal results merge. For example,
    ;; binding #{1 2} with (fn [x] #{x 10}) gives #{1 2 10}.
    (into (empty ma) (mapcat a->mb) ma)))

(extend-type #?(:clj clojure.lang.IPersistentVector :cljs PersistentVector)
  Monad
  (-bind [ma a->mb] (bind-vec ma a->mb)))

(extend-type #?(:clj clojure.lang.ISeq :cljs ISeq)
  Monad
  ;; The result is the lazy seq produced by mapcat, not the concrete seq class of the input.
  (-bind [ma a->mb] (bind-seq ma a->mb)))
(extend-type #?(:clj clojure.lang.PersistentList$EmptyList :cljs EmptyList)
  Monad
  ;; Binding over an empty list returns an empty list without ever calling the callback.
  (-bind [_ma _a->mb] ()))
(extend-type #?(:clj clojure.lang.Cons :cljs Cons)
  Monad
  ;; Cons cells take the same lazy path as other seqs.
  (-bind [ma a->mb] (bind-seq ma a->mb)))

(extend-type #?(:clj clojure.lang.IPersistentSet :cljs IPersistentSet)
  Monad
  (-bind [ma a->mb] (bind-set ma a->mb)))

;; Any vector passes this check, whatever its concrete class, so results built by into [] are
;; accepted for every vector input.
(defmethod valid-bind-return-value? #?(:clj clojure.lang.IPersistentVector :cljs PersistentVector) [_ output] (vector? output))
(defmethod valid-bind-return-value? #?(:clj clojure.lang.ISeq :cljs ISeq) [_ output]
  ;; This override is needed because mapcat's result can have a different concrete class from the
  ;; input. For example, a Cons input produces a lazy seq, which fails the default isa? check but
  ;; passes seq?.
  (seq? output))

; Monad law checkers.
; These verify the three monad laws plus the derived Functor-Monad consistency:
; 1. Left identity:  return a >>= k  ≡  k a
; 2. Right identity: m >>= return    ≡  m
; 3. Associativity:  (m >>= f) >>= g  ≡  m >>= (fn [x] (f x >>= g))
; 4. Derived:        fmap f xs        ≡  xs >>= (comp return f)

(defn left-identity-law
  "Left identity: (>>= (return a) k) = (k a).
   Wrapping a in return and binding with k is the same as calling k on a.
   ctx is needed because return dispatches on ap/*context*."
  [ctx a k]
  ;; The context type is inferred from the sample value ctx, and the sample itself is also bound,
  ;; so the one-argument return below produces values of that type.
  (binding [A/*context* (A/infer-applicative-context ctx)
            A/*context-value* ctx]
    (= (>>= (return a) k)
       (k a))))

(defn right-identity-law
  "Right identity: (>>= m return) = m.
   Binding with return is a no-op — it unwraps and re-wraps.
   ctx is needed because return dispatches on ap/*context*."
  [ctx m]
  (binding [A/*context* (A/infer-applicative-context ctx)
            A/*context-value* ctx]
    (= (>>= m return)
       m)))

(defn associativity-law
  "Associativity: (>>= (>>= m k) h) = (>>= m (fn [x] (>>= (k x) h))).
   Bind is associative — nesting doesn't matter, only sequencing order.
   No ctx needed — doesn't call return directly."
  [m k h]
  ;; Both sides are compared with =, so the law holds only where the instance's values have value
  ;; equality.
  (= (>>= (>>= m k) h)
     (>>= m (fn [x] (>>= (k x) h)))))

(defn fmap-bind-law
  "Functor consistency: (fmap f m) = (>>= m (comp return f)).
   Ensures the Functor and Monad agree on what 'mapping' means.
   ctx is needed because return dispatches on ap/*context*."
  [ctx f m]
  ;; The same context setup as in the identity laws, needed here because (comp return f) calls
  ;; the one-argument return.
  (binding [A/*context* (A/infer-applicative-context ctx)
            A/*context-value* ctx]
    (= (fmap f m)
       (>>= m (comp return f)))))
