;; Turns a quoted HFQL query into an AST (see hyperfiddle.hfql2.ast). `analyze` works at runtime
;; on plain data and takes an env mapping query forms (symbols, lambdas, var forms) to their
;; values; the `hfql` macro builds that env from the caller's locals and namespace.
;; Query shapes: [a b] pull, {edge continuation} traversal, {* continuation} traversal over every
;; element, `...` recursion, `*` all keys; leaves are keywords, strings, literals, quoted forms,
;; function symbols (applied to %) and calls such as (f % x).
(ns hyperfiddle.hfql2.analyzer
  "HFQL analyzer: query form -> AST."
  (:require [hyperfiddle.hfql2.ast :as ast]
            [hyperfiddle.ct.experiments.thunk :refer [force-thunk]]
            [hyperfiddle.ct.either :as either]))

;; True only for a seq whose head is the symbol quote, which is how the reader reads 'x as (quote
;; x); a vector starting with quote does not count.
(defn quoted? [form] (and (seq? form) (= 'quote (first form))))

;; Strips exactly one level of quoting, so (quote (quote x)) becomes (quote x); every other form
;; comes back unchanged.
(defn unquote* [form] (if (quoted? form) (second form) form))

(defn macro-or-special-symbol?
  "True for a symbol node naming a macro or special form (it has no fn value)."
  [node]
  ;; Works because analyze stores ::macro itself as the node value when the lexical env maps a
  ;; symbol to ::macro, instead of dereferencing a var.
  (= ::macro (ast/node-value node)))

(def ^:private lambda-heads '#{fn fn* clojure.core/fn})

(defn- lambda-form? [form] (and (seq? form) (contains? lambda-heads (first form))))
(defn- var-form? [form] (and (seq? form) (= 'var (first form))))

;; Vars are dereferenced once, when the node is analyzed, so the node keeps the value the var held
;; at that moment.
(defn- env-value [v] (if (var? v) @v v))

(defn- scope-value
  "A value read from the scope: thunks are forced, Right unwrapped, Left thrown."
  [v]
  (let [v (force-thunk v)]
    (if (either/either? v)
      ;; The thunk is forced first, so a thunk that yields an Either is unwrapped too; a Left that
      ;; is not a Throwable is wrapped, e.g. Left "boom" throws an ex-info with message "boom" and
      ;; {:left "boom"}.
      (either/either #(throw (if (instance? Throwable %) % (ex-info (str %) {:left %}))) identity v)
      v)))

(defn- compile-expr
  "Compile an argument form into an Expr fn (env -> value). Forms found in `lexical` are
  constants; other symbols are read from the env at run time and throw when unbound."
  [lexical form]
  ;; find returns the entry even when its value is nil, so a local bound to nil still compiles to a
  ;; constant nil instead of a run-time lookup.
  (let [[found v] (find lexical form)]
    (cond
      ;; Symbols marked ::macro skip this branch and are looked up in the run-time env like any
      ;; unbound symbol.
      (and found (not= ::macro v)) (constantly (env-value v))
      ;; This is the path % takes: in (range %) the % is read from env on each call, and an env
      ;; without it gives the "Unable to resolve" error the tests check.
      (symbol? form) (fn [env]
                       (if-let [[_ v] (find env form)]
                         (scope-value v)
                         (throw (ex-info (str "Unable to resolve `" form "` from environment.") {:symbol form :env env}))))
      (quoted? form) (constantly (second form))
      ;; Head and arguments compile alike and are evaluated on each call; e.g. (+ x %) with x a
      ;; local 10 and env {% 3}: + and 10 are constants, % reads 3, result 13.
      (seq? form) (let [[f & args] (map #(compile-expr lexical %) form)]
                    (fn [env] (apply (f env) (map #(% env) args))))
      (map? form) (let [kvs (mapv (fn [[k v]] [(compile-expr lexical k) (compile-expr lexical v)]) form)]
                    (fn [env] (into {} (map (fn [[k v]] [(k env) (v env)])) kvs)))
      ;; (empty form) keeps the collection type, so vectors stay vectors and sets stay sets; a set
      ;; whose evaluated elements coincide shrinks.
      (coll? form) (let [xs (mapv #(compile-expr lexical %) form)]
                     (fn [env] (into (empty form) (map #(% env)) xs)))
      :else (constantly form))))

(defn- free-symbols
  "Symbols in `form` the lexical env does not bind (% or parameters to be seeded)."
  [lexical form]
  (cond
    ;; A whole lambda or var form that is a key of lexical counts as bound, so the symbols inside
    ;; it are never reported.
    (contains? lexical form) ()
    (symbol? form) [form]
    (quoted? form) ()
    ;; For a map both keys and values are scanned; distinct keeps first-seen order, e.g. args (% x
    ;; %) with x bound give (%).
    (coll? form) (distinct (mapcat #(free-symbols lexical %) (if (map? form) (mapcat identity form) form)))
    :else ()))

(defn- options
  "Node options from the form's metadata, e.g. ^{:hyperfiddle.hfql2/limit 10}; values are
  evaluated against the lexical env."
  [lexical form]
  ;; Reader position keys are dropped so only user options remain; a form without metadata yields
  ;; nil, which merges as nothing.
  (when-let [m (some-> (meta form) (dissoc :line :column :file :end-line :end-column))]
    ;; Each option is evaluated at once with an empty env, so an option that mentions % or any
    ;; other symbol missing from lexical throws during analysis.
    (update-vals m #((compile-expr lexical %) {}))))

(declare analyze)

;; Merge order makes explicit kvs beat the defaults and the defaults beat options; ::ast/partial?
;; is true unless a caller passes its own value. ::ast/id pairs the form with the path of enclosing
;; forms, so one form at two places gets two ids.
(defn- attrs [lexical form path type & {:as kvs}]
  (merge (options lexical form)
    {::ast/type type ::ast/form form ::ast/id [form path] ::ast/partial? true}
    kvs))

(defn- leaf [lexical form path type & kvs]
  (ast/node (apply attrs lexical form path type kvs) []))

(defn- analyze-call [lexical form path]
  (let [[head & args] form
        [found f] (find lexical head)]
    ;; A head that is not a keyword, not in lexical, or marked ::macro throws at analysis, not at
    ;; run time.
    (cond
      ;; A keyword head needs no lookup; partial? is left at the default true.
      (keyword? head)
      (leaf lexical form path ::ast/call ::ast/kind ::ast/keyword-fn ::ast/form-resolved head
        ::ast/parameters (vec args) ::ast/arguments (mapv #(compile-expr lexical %) args))

      ;; partial? is true only when an argument holds a symbol lexical lacks, e.g. (range %) is
      ;; partial and (all-ns) is not.
      (and found (not= ::macro f))
      (leaf lexical form path ::ast/call ::ast/value (env-value f)
        ::ast/form-resolved (if (var? f) (symbol f) head)
        ::ast/parameters (vec args) ::ast/arguments (mapv #(compile-expr lexical %) args)
        ::ast/partial? (boolean (seq (free-symbols lexical args))))

      :else (throw (ex-info (str "HFQL: unable to resolve function `" head "` in " (pr-str form)) {:form form})))))

(defn- analyze-traversal [lexical form path [k v]]
  ;; The path grows by the traversal form before both edge and continuation are analyzed; partial?
  ;; follows the edge alone, not the continuation.
  (let [path (conj path form)
        edge (analyze lexical k path)]
    (ast/node (attrs lexical form path ::ast/traversal ::ast/edge edge ::ast/partial? (ast/partial? edge))
      [(analyze lexical v path)])))

(defn- traversals [lexical path m]
  ;; Each map entry becomes its own one-entry traversal carrying the map's metadata, so options on
  ;; the map reach every traversal.
  (map (fn [e] (analyze-traversal lexical (with-meta (into {} [e]) (meta m)) path e)) m))

(defn analyze
  "analyze :: LexicalEnv -> Form -> AST. `lexical` maps query forms to values (a var value is
  dereferenced at analysis, ::macro marks macros and special forms); symbols it lacks are keys."
  ;; One-arg arity returns an analyzer curried over the lexical env.
  ([lexical] (fn [form] (analyze lexical form)))
  ([lexical form] (analyze lexical form []))
  ([lexical form path]
   (let [[found v] (find lexical form)]
     (cond
       ;; * and ... are tested before any lexical lookup, and runtime vars and fns before symbols,
       ;; so these cases never reach the symbol branch.
       (= '* form) (leaf lexical form path ::ast/star)
       (= '... form) (leaf lexical form path ::ast/recur)
       (var? form) (leaf lexical form path ::ast/var ::ast/value form ::ast/form-resolved (symbol form) ::ast/parameters '[%])
       (fn? form) (leaf lexical form path ::ast/runtime-value ::ast/value form ::ast/parameters '[%])
       (keyword? form) (leaf lexical form path ::ast/keyword ::ast/value form)
       (string? form) (leaf lexical form path ::ast/string ::ast/value form)
       ;; A bound symbol becomes a function applied to %; an unbound symbol becomes a quoted-symbol
       ;; node whose value is the symbol itself, used as a key.
       (symbol? form) (if found
                        (leaf lexical form path ::ast/symbol ::ast/value (if (= ::macro v) v (env-value v))
                          ::ast/form-resolved (if (var? v) (symbol v) form) ::ast/parameters '[%])
                        (leaf lexical form path ::ast/quoted-symbol ::ast/value form))
       ;; Var and lambda forms are recognized only when lexical holds them; otherwise they fall
       ;; through to analyze-call, which throws unless their head is bound.
       (and found (var-form? form)) (leaf lexical form path ::ast/var ::ast/value v ::ast/form-resolved (symbol v) ::ast/parameters '[%])
       (and found (lambda-form? form)) (leaf lexical form path ::ast/lambda ::ast/value v ::ast/parameters '[%])
       (quoted? form) (if (symbol? (second form))
                        (leaf lexical form path ::ast/quoted-symbol ::ast/value form)
                        (leaf lexical form path ::ast/literal ::ast/value form))
       (seq? form) (analyze-call lexical form path)
       (vector? form) (let [path (conj path form)]
                        (ast/node (attrs lexical form path ::ast/pull)
                          ;; Map elements splice their entries in as traversal children, e.g.
                          ;; [:name {:kids x :pets y}] gives three children.
                          (mapcat #(if (map? %) (traversals lexical path %) [(analyze lexical % path)]) form)))
       ;; A one-entry map is a traversal by itself; a larger map becomes a pull of one traversal
       ;; per entry.
       (and (map? form) (= 1 (count form))) (analyze-traversal lexical form path (first form))
       (map? form) (ast/node (attrs lexical form path ::ast/pull) (traversals lexical (conj path form) form))
       :else (leaf lexical form path ::ast/literal ::ast/value form)))))

(defn- capture
  "The lexical env of `form` as code: {'sym sym} for locals, {'sym #'sym} for vars, ::macro for
  macros and special forms, and lambda and var forms evaluated in place."
  [&env form]
  ;; Accumulates {form value-code} while walk runs; read once at the end.
  (let [found (volatile! {})]
    (letfn [(walk [form]
              ;; Metadata values are walked so symbols used in options are captured too.
              (some-> (meta form) (dissoc :line :column) vals (->> (run! walk)))
              (cond
                ;; Placeholders are left for the run-time env or for analyze.
                (contains? '#{% * ... %v} form) nil
                (symbol? form) (cond
                                 ;; A local maps to its own symbol, so the expansion evaluates to
                                 ;; the local's run-time value.
                                 (contains? &env form) (vswap! found assoc form form)
                                 (special-symbol? form) (vswap! found assoc form ::macro)
                                 :else (when-let [v (resolve &env form)]
                                         (when (var? v)
                                           (vswap! found assoc form (if (:macro (meta v)) ::macro (list 'var (symbol v)))))))
                (quoted? form) nil
                ;; Whole lambda and var forms are keyed by themselves and evaluated in the
                ;; expansion; walk does not descend into them.
                (or (lambda-form? form) (var-form? form)) (vswap! found assoc form form)
                (map? form) (run! walk (mapcat identity form))
                (coll? form) (run! walk form)))]
      (walk form))
    ;; Keys are quoted so the expansion keeps them as forms, while the values stay code to be
    ;; evaluated.
    (into {} (map (fn [[k v]] [(list 'quote k) v])) @found)))

;; capture runs at macroexpansion with the caller's &env, and the form is quoted so analyze
;; receives plain data.
(defmacro hfql
  "Analyze a query form, resolving its symbols in the caller's namespace and locals."
  [form]
  `(analyze ~(capture &env form) '~form))
