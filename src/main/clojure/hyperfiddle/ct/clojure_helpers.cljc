;; Rewrites a single-arity `fn`, `fn*` or `defn` form at macro-expansion time into a multi-arity
;; curried form, and installs validators on protocol vars that reject extensions to types lacking
;; required protocols. `curry` dispatches on the form's head to `curry-fn` or `curry-defn`, which
;; parse the form, check it has one fixed arity, and pass name, params and body to
;; `gen-curried-arities`. `curry-defn` also rewrites the docstring and attaches `:curried` and
;; `:arglists` metadata built by `curry-arglists`. `ensure-superclass!` stands apart from currying:
;; its validator calls `type-satisfies-protocol?` for every implementing type whenever the protocol
;; var changes. `test-curried-meta` is a hand-written defn in the same shape the macro emits.
(ns ^{:doc "Clojure-specific utilities for the CT library \u2014 bridging Clojure's multi-arity
   calling convention with Haskell-style curried functions, and enforcing
   protocol superclass constraints that Clojure's flat protocol system lacks.

   This namespace exists to keep Clojure-specific infrastructure separate from
   the Haskell-mirroring Data.Function module in ct.function."}
  hyperfiddle.ct.clojure-helpers
  (:require [clojure.string :as str]
            [hyperfiddle.rcf :refer [tests]]))

(defn- parse-fn-args
  "Parse fn/fn* args into {:name :params :body}. Validates constraints."
  [args]
  ;; A leading symbol is taken as the fn's self-name, so `(fn f [a] ...)` and `(fn [a] ...)` both
  ;; parse, the latter with a nil name.
  (let [[name args]    (if (symbol? (first args))
                         [(first args) (next args)]
                         [nil args])
        [params & body] (if (seq? (first args))
                          (do (when-not (= 1 (count args))
                                (throw (ex-info "curry: multi-arity fn not supported — requires exactly one fixed arity" {})))
                              (first args))
                          args)]
    ;; Raises an AssertionError only when assertions are enabled; otherwise a non-vector reaches
    ;; `subvec` later and fails there.
    (assert (vector? params) "curry: expected parameter vector")
    ;; Only the top-level params vector is scanned for the `&` symbol.
    (when (> (count (filter #{'&} params)) 0)
      (throw (ex-info "curry: variadic arity not supported — requires exactly one fixed arity" {:params params})))
    {:name   name
     :params params
     :body   body}))

(defn- parse-defn-args
  "Parse defn args into {:name :doc :meta :params :body}. Validates constraints."
  [args]
  ;; The name is taken as given without a symbol check; the docstring and attr-map are each
  ;; optional and are consumed in defn's order.
  (let [name                    (first args)
        args                    (next args)
        doc                     (when (string? (first args)) (first args))
        args                    (if doc (next args) args)
        meta                    (when (map? (first args)) (first args))
        args                    (if meta (next args) args)
        [params & body]         (if (seq? (first args))
                                  (do
                                    (when-not (= 1 (count args))
                                      (throw (ex-info "curry: multi-arity defn not supported — requires exactly one fixed arity" {})))
                                    (first args))
                                  args)]
    (assert (vector? params) "curry: expected parameter vector")
    (when (> (count (filter '#{&} params)) 0)
      (throw (ex-info "curry: variadic arity not supported — requires exactly one fixed arity" {:params params})))
    {:name   name
     :doc    doc
     :meta   meta
     :params params
     :body   body}))

(defn- gen-curried-arities
  "Generate curried arity clauses for a fn with given name, params, and body.
   Partial arities (k < n args) return an inner fn that calls back to `name`.
   The final arity (all n args) has the original body. Intermediates are flat —
   further currying is handled by the outer fn's own partial arities."
  [name params body]
  (let [n (count params)]
    ;; Zero or one param has no partial application, so the single original clause is returned
    ;; unchanged.
    (if (<= n 1)
      [(cons params body)]
      (concat
        ;; One partial clause per k from 1 to n-1. For `[a b c]` named `f`, k=1 takes `[a]` and k=2
        ;; takes `[a b]`, and the full `[a b c]` clause is appended last.
        (for [k (range 1 n)]
          (let [taken     (subvec params 0 k)
                remaining (subvec params k)
                rem-n     (count remaining)
                inner-sym (symbol (str name "-partial-" k "of" n))
                inner-arities
                ;; The inner fn gets one arity per count of remaining args, each calling the outer
                ;; name with the taken args followed by its own. For k=1 of `[a b c]` this yields
                ;; `([b] (f a b))` and `([b c] (f a b c))`, and `(f a b)` then reaches the outer
                ;; k=2 clause for further currying.
                (for [j (range 1 (inc rem-n))]
                  (let [inner-params (subvec remaining 0 j)
                        callback     (cons name (into (vec taken) inner-params))]
                    (list inner-params callback)))]
            ;; With a single remaining param, the inner fn is emitted in single-arity form `(fn sym
            ;; [x] callback)`, using `ffirst` for its params vector and `second` for the callback.
            ;; With more, it is emitted as `(fn sym clause...)`.
            (if (= rem-n 1)
              (list taken (list 'fn inner-sym (ffirst inner-arities) (second (first inner-arities))))
              (list taken (cons 'fn (cons inner-sym inner-arities))))))
        [(cons params body)]))))

(defn- curry-fn [args]
  (let [{:keys [name params body]} (parse-fn-args args)
        name    (or name (gensym "curried__"))
        arities (gen-curried-arities name params body)]
    (cons 'fn (cons name arities))))

(defn- curry-arglists
  "Build :arglists for a curried defn. Partial arities suffix the last param
   with `...` to signal continuation, and carry `^:curried` metadata on the
   vector. Arity counts are preserved — `[f...]` is count 1, `[f a...]` is
   count 2 — so tooling that parses arglists for arity checks stays correct."
  [params]
  (let [n (count params)]
    ;; The list is quoted because it is placed in the defn's attr-map, which is evaluated;
    ;; unquoted, the list of vectors would be compiled as a call. For `[f a b]` the result is
    ;; `'([f...] [f a...] [f a b])`.
    (list 'quote
          (apply list
            (concat
              (for [k (range 1 n)]
                (let [taken    (subvec params 0 k)
                      last-sym (symbol (str (peek taken) "..."))
                      argvec   (conj (subvec taken 0 (dec k)) last-sym)]
                  (vary-meta argvec assoc :curried true)))
              [params])))))

;; Appended to the docstring of every defn with more than one param; its leading newlines separate
;; it from the user's text.
(def ^:private curry-doc-suffix
  "\n\n  Curried – arities with ... return a fn expecting the remaining args.")

(defn- curry-defn [args]
  (let [{:keys [name doc meta params body]} (parse-defn-args args)
        n       (count params)
        arities (gen-curried-arities name params body)
        doc     (if (> n 1)
                  (cond
                    ;; A nil or blank docstring is replaced by the suffix alone, with its leading
                    ;; whitespace trimmed so the doc does not open with blank lines.
                    (nil? doc)         (str/triml curry-doc-suffix)
                    (str/blank? doc)   (str/triml curry-doc-suffix)
                    :else              (str doc curry-doc-suffix))
                  doc)
        curry-meta (if (> n 1)
                     ;; `:curried true` is set for every arity; `:arglists` is added only when
                     ;; partial arities exist, since for n ≤ 1 the compiler's own arglists already
                     ;; match.
                     (assoc {:curried true} :arglists (curry-arglists params))
                     {:curried true})
        meta    (merge (or meta {}) curry-meta)]
    ;; Emits `(defn name doc? attr-map clause...)`; the attr-map is always present, the doc only
    ;; when there is one.
    (concat ['defn name]
            (when doc [doc])
            [meta]
            arities)))

(defmacro curry
  "Auto-curry a fn, defn, or fn* form. Rewrites a single-arity function
   definition to add all partial arities — each returning a curried fn that
   accepts the remaining arguments.

   Usage:
     (curry (fn f [a b c] body))              — named fn
     (curry (fn [a b] body))                  — anonymous fn (self-name generated)
     (curry (defn f \"doc\" [a b] body))      — defn (preserves docstring, metadata)

   Input must have exactly one fixed arity. No multi-arity, no variadic (&).
   Arity 0 and 1 pass through unchanged — nothing to curry.

   Example:
     (curry (defn add [a b c] (+ a b c)))

     (add 1 2 3)             ;=> 6        — full application (unchanged semantics)
     (add 1)                 ;=> fn       — partial: expects 2 more args
     ((add 1) 2 3)           ;=> 6        — remaining args at once
     ((add 1) 2)             ;=> fn       — further partial: expects 1 more arg
     (((add 1) 2) 3)         ;=> 6        — one at a time
     (map (add 1 2) [3 4 5]) ;=> (6 7 8)  — composable with standard HOFs

   Wrapping an existing defn in `curry` only ADDS partial-arity behavior.
   Full-arity calls execute the original body — zero semantic change.

   Expansion:
     (curry (fn f [a b] (g a b)))
     ;=> (fn f ([a] (fn f-partial-1of2 [b] (f a b)))
               ([a b] (g a b)))

   Intermediates call back to the outer fn by name. The outer fn's own partial
   arities handle further currying — only one level of nesting, flat structure.

   ═══════════════════════════════════════════════════════════════════════════════
   WHY THIS MACRO EXISTS — AND WHY CURRYING IS THE LEAST-WORST ENCODING
   ═══════════════════════════════════════════════════════════════════════════════

   Categorical foundation
   ──────────────────────
   In a Cartesian Closed Category (CCC), the defining structure is the
   curry/uncurry isomorphism between two representations of multi-argument
   morphisms:

     Hom(A × B, C)  ≅  Hom(A, C^B)
     ───────────────    ────────────
     uncurried          curried
     product → result   arg → exponential object
     (fn [a b] body)    (fn [a] (fn [b] body))

   The left side takes a product (tuple) and returns a result. The right side
   takes one input and returns the exponential object C^B — a function. These
   are the ONLY two sides. There is no third option within CCC. The
   isomorphism relates exactly two hom-sets, and any concrete encoding
   (closure, deftype, lookup table) is an implementation of one of those sides.

   Clojure's `(fn [a b c] ...)` lives in a simpler structure: a multicategory,
   where multi-input morphisms are primitive — not derived from products or
   exponentials. A 3-arg fn IS a 3-input morphism, period. No currying exists
   here and none is needed. This is the \"pre-curry\" representation.

   In a compact closed (monoidal) category, multi-arg morphisms use the tensor
   product A ⊗ B instead of the cartesian product A × B. Currying becomes
   Hom(A ⊗ B, C) ≅ Hom(A, B* ⊗ C) — \"bending a wire\" in string diagrams.
   When every object has a dual (A ≅ A*), currying and uncurrying collapse
   into the same operation and the dichotomy dissolves. But Clojure types
   don't have duals, and our CT library is Haskell-shaped (CCC, not monoidal),
   so this doesn't apply.

   But the CT library (Applicative, Monad) REQUIRES the CCC embedding. The
   Applicative composition law:

     pure (.) <*> u <*> v <*> w  =  u <*> (v <*> w)

   demands (.) as a VALUE passed through `pure`, then applied one argument at
   a time via repeated <*>. Each <*> supplies one arg. Without currying,
   `(pure comp)` would need all arguments at once, making the chained <*>
   applications impossible. This forces the crossing: some functions MUST be
   curried to participate in the Applicative/Monad tower.

   Why not `partial`?
   ──────────────────
   `partial` returns a VARIADIC fn: ((partial + 1) 2 3 4) = 10. No arity
   boundary, no distinction between \"partially applied\" and \"fully applied\".
   A curried fn must have EXACT arities — wrong arg count → ArityException.
   `partial` also doesn't self-curry: ((partial f a) b) just calls (f a b), it
   does not return a further-curried fn when f has arity 3.

   Why not an accumulator type? — (deftype Acc [f remaining args])
   ────────────────────────────────────────────────────────────────────
   The accumulator pattern stays on the LEFT side of the isomorphism (the
   product side). It keeps the original uncurried function and buffers args in
   a vector until the product is complete, then fires `apply`. The exponential
   object C^B is never materialized. Three problems:

   1. `apply` overhead at saturation — varargs packing and seq traversal.
   2. Multi-arg partial `(f 1 2)` must chain internally as `((f 1) 2)`:
      two allocations instead of one direct arity dispatch. The closure
      encoding lets `(f 1 2)` dispatch DIRECTLY to the [a b] arity — one
      step, no intermediates, no extra allocation.
   3. Protocol dispatch: the CT library extends Functor, Applicative, Monad to
      `clojure.lang.Fn`. A deftype is NOT Fn — every CT protocol would need
      separate extension to every Acc/CurriedN wrapper type.

   Why not a runtime function? — (curry-rt 3 f)
   ─────────────────────────────────────────────
   Same problems as the accumulator: a runtime wrapper must call `apply`,
   produce variadic intermediates, and cannot generate static multi-arity
   dispatch. This macro generates the EXACT code you would write by hand —
   each arity is a compiled invoke method, zero indirection, zero overhead
   beyond what closures inherently cost.

   Why does a curried function \"return different types\"?
   ─────────────────────────────────────────────────────
   It doesn't — not in the categorical sense. The curry isomorphism maps
   A × B × C → D to the chain A → (B → (C → D)):

   - Supply 1 arg → element of (B → (C → D)), which IS a function
   - Supply 2 args → element of (C → D), also a function
   - Supply 3 args → element of D, the final value

   Each position in the chain is determined by how many args are supplied. In
   Haskell this is invisible: `f :: A -> B -> C -> D` is already the curried
   chain. In Clojure, multi-arity dispatch makes each position EXPLICIT. The
   \"different return types\" IS the CCC structure made visible — it is a
   mathematical necessity, not a design choice.

   Clojure's IFn has one calling convention for two categorical operations:
   evaluation (all args → result) and composition-with-constant (fewer args →
   residual function). Arity count is the only discriminator. The function
   MUST encode both behaviors in its arity table. This is an irreducible
   consequence of IFn's design, not a flaw in ours."
  [form]
  ;; `case` compares unqualified literal symbols, so a namespace-qualified head such as
  ;; `clojure.core/fn` falls through to the error branch.
  (let [[head & args] form]
    (case head
      fn*  (curry-fn args)
      fn   (curry-fn args)
      defn (curry-defn args)
      (throw (ex-info (str "curry: expected (fn ...), (defn ...), or (fn* ...), got: " head)
                      {:form form})))))

;; Written in the shape `curry` produces for a two-param defn with doc "test doc": the suffixed
;; docstring, `:curried` metadata, the `...` arglist, and a partial arity named
;; `test-curried-meta-partial-1of2` that calls back by name.
(defn ^:private test-curried-meta
  "test doc

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^:curried [a...] [a b])}
  ([a b] (+ a b))
  ([a]   (fn test-curried-meta-partial-1of2 [b] (test-curried-meta a b))))

(defn- type-satisfies-protocol?
  "Like `extends?`, but walks the type's class hierarchy AND tolerates
      classloader identity mismatches from hot-reload.

      After `require :reload`, `gen-interface` creates a new Class object for the
      protocol interface. Types compiled against the old interface still carry the
      old Class in their implements list. `isAssignableFrom` fails across the
      classloader boundary even though the names match. The name-based fallback
      catches this case."
  [proto t]
  ;; The checks run in order of cost: direct extension, then every superclass and interface from
  ;; `supers`, then the name comparison.
  (or (extends? proto t)
      (some #(extends? proto %) (supers t))
      ;; `:on-interface` holds the protocol's generated interface class; comparing class names over
      ;; `ancestors` matches a type that implements an interface with the same name loaded by
      ;; another classloader.
      (when-let [on-iface (:on-interface proto)]
        (let [iface-name (.getName ^Class on-iface)]
          (some #(= (.getName ^Class %) iface-name) (ancestors t))))))

(defn ensure-superclass!
  "Enforce that `proto` can only be extended on types that already extend
   all `required` superclass protocols. Uses set-validator! on the protocol
   var — stock extend-type throws if the constraint is violated.

   The validator fires BEFORE the mutation is committed (Clojure var
   semantics), so the protocol stays clean on rejection.

   Superclass protocol vars are derefed at validation time, not captured
   at registration time — so extensions added after `ensure-superclass!` is
   called are still visible to the check.

   CLJ only — CLJS has no reified vars to validate. No-op in CLJS;
   CLJ enforcement covers .cljc files (same source, same extend-type calls).

   (ensure-superclass! Applicative Functor)
   (ensure-superclass! Monad Applicative)
   (ensure-superclass! Traversable Functor Foldable)"
  [proto & required]
  #?(:clj
     ;; `:var` in a protocol map is the var holding that map, and `extend` replaces its value, so a
     ;; validator on it sees each new extension.
     (let [proto-var     (:var proto)
           required-vars (mapv :var required)]
       ;; A var holds one validator, so calling this again for the same protocol replaces the
       ;; earlier `required` list. `set-validator!` also validates the current value at once, so
       ;; types extended before registration are checked too.
       (set-validator! proto-var
         (fn [proto-map]
           ;; Every type in `:impls` is rechecked on each change, not only the newly added one.
           (doseq [t (keys (:impls proto-map))]
             (doseq [req-var required-vars]
               ;; Dereferenced on every check so that extensions of the required protocol made
               ;; after registration are seen.
               (let [req @req-var]
                 (when-not (type-satisfies-protocol? req t)
                   ;; The thrown exception makes `set-validator!` or `alter-var-root` reject the
                   ;; new protocol map; the ex-data names the type, the protocol being extended,
                   ;; and the missing one.
                   (throw (ex-info (str "Cannot extend " (.getName ^Class t) " with " (:on proto-map)
                                     ": superclass " (:on req) " not satisfied."
                                     " Extend " (:on req) " first.")
                            {:type t
                             :protocol (:on proto-map)
                             :missing (:on req)}))))))
           ;; a validator must return truthy to accept the new state
           true)))
     :cljs nil))
