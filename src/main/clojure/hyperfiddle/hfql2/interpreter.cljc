(ns ^{:doc "
  Defines how to interpret AST nodes with corresponding effects. Implement all of these effects.
  Defines the HFQLT type, a Cofree Transformer (aka. CofreeT) over the HFQL AST.
  Provides:
  - how to transform and HFQL AST into an HFQL navigator,
  - how to `seed` the resulting navigator instance with a value,
  - how to traverse (navigate) the resulting tree, either:
    - step by step (lazily),
    - eagerly by pulling, as in Datomic Pull.

  An HFQL \"navigator\" is a Cofree Transformer instance. It is traversable, and shaped as a rose tree:
  - starting with a value (the seed), and a HFQL query (AST), one can ask for the computed value at point, and for eventual children.
  - the value at point and children at point are thunked. Both are realized on-demand.
  - children, if any, are of the same uniform HFQLT type – this respects the Cofree type.
  - depending of the query, asking for the value at point, or for children at point may run IO.
  - IO is cached, as in Clojure's lazy-seq, and behaves the same wrt GC.

  The HFQLT type is equivalent in shape as `(CofreeT (Pair Metadata, (Store focus Env)))`, where:
  - `Env` is a map of bindings from symbols to values, as in a dynamic scope.
  - `Store focus Env` is a Store comonad instance running the `focus` function on `Env`, on demand.
  - `focus :: Env -> (Pair value childrenTs)` reads `Env`, may run IO, and produce the value at point + next CofreeT steps.
  - `childrenTs :: [HFQLT]` is a lazy sequence where elements are of the same CofreeT type as the root, recursively up to leaves.
  - `(Pair Metadata Store)` is a static layer containing metadata describing the current CofreeT computation step, held in Store
    (thunked). Metadata contains the current point's original AST and various annotations describing what value running the Store instance
    will produce. A use case is to draw a UI skeleton ASAP, of the correct shape, while the value is being computed in the
    background. HFQLT implements IMeta/IObj — use `(meta stepT)` to access static metadata and `(vary-meta stepT f args)` to update it.

  Seeding an HFQLT is optional and depends on the HFQL query:
  - An HFQL query expecting arguments (e.g. {(user-by-id %) [:user/email]}) must be seeded. This query is said to be \"partial\".
  - An fully-provided HFQL query (non-partial) can be traversed without a seed. E.g. {(range 10) inc}.
  Non-partial HFQL queries are rare, often teaching materials, if not toys. UIs being about bidirectional IO with the user, most
  real-world HFQL queries expects some arguments to be injected.

  Traversing an HFQLT instance is done through the the Cofree and Comonad APIs. For a given `stepT`:
  - the value for this step is: `(extract stepT)`
  - children for this step are: `(unwrap stepT)`

  IO behavior

  Some HFQL queries can be lazily traversed up to leaves without running any IO:
  ```
  {(current-logged-in-user) [:user/email :user/role]}
  ```
  In this query, one can traverse the CofreeT tree up to e.g. :user/role without running IO.
  But as soon as a value is `extract`ed out of :user/role, an upward IO cascade will happen:
  - computing :user/role requires knowing the result of `(current-logged-in-user)`.
  - running `(current-logged-in-user)` eventually causes IO. The result is cached.
  - :user/email won't be computed, as it is not required to compute :user/role.
  - if :user/email is then extracted too (on user request), no IO will happen, as `current-logged-in-user` as been cached.

  However, the following query will run IO on traversal:
  ```
  {(all-users) {* [:user/email :user/role]}}
  ```
  In this query, the multiplicity of `(all-users)` is known to be \"many\", but the actual count is unknown.
  In order to navigate to any eventual user in the resulting list and ask for its :user/role, HFQL must run `(all-users)`.
  `(all-users)` is expected to return a collection of zero, one or many values, but HFQL cannot guess how many will be returned
  without running the `all-users` function. `all-users` is non-partial, but if it was partial, this may also cause an upward IO cascade.

  Laziness

  To the extent possible, the list of children is lazily computed, their
  multiplicity may be infinite. Lazy-seq chunking is prevented as much as
  possible, such that children are realized one by one, not by chunks of 32.
  Children's respective metadata, however, is stored at the Cofree level and
  doesn't require evaluation.

  Re-seeding a already seeded tree resets caching. Re-seeding s a valid use case, and is used in practice.

"}
  hyperfiddle.hfql2.interpreter
  (:require [dustingetz.data :as cd :refer [group-by-pred]]
            [hyperfiddle.log :as log]
            [hyperfiddle.ct.functor :refer [Functor fmap]]
            [hyperfiddle.ct.pair :refer [pair]]
            [hyperfiddle.ct.monoid :refer [mappend]]
            [hyperfiddle.ct.comonad :refer [Comonad extract duplicate extend -extract]]
            [hyperfiddle.ct.cofree :refer [ComonadCofree unwrap ICofreeT runCofreeT ->CofreeF ->CofreeT headF tailF cofree-seq]]
            [hyperfiddle.ct.rose-tree :refer [mapHead]]
            [hyperfiddle.ct.store :refer [store seek pos]]
            [hyperfiddle.ct.monad-reader :refer [reader local runReader]]
            [hyperfiddle.ct.function :refer [memoize-1 capturing]]
            [hyperfiddle.ct.monad :refer [=<<]]
            [hyperfiddle.ct.maybe :refer [maybe from-just]]
            [hyperfiddle.ct.applicative :as ap]
            [hyperfiddle.ct.either :as either :refer [Either either? left?]]
            [hyperfiddle.ct.traversable :refer [sequenceA]]
            [hyperfiddle.ct.optics :as optics :refer [view preview over toListOf]]
            [hyperfiddle.ct.free :as free :refer [pure-f? free-f? runFreeT ->FreeT ->PureF ->FreeF]]
            [hyperfiddle.ct.state :refer [runState]]
            [hyperfiddle.ct.zap :refer [dualize collect zapWith]]
            [hyperfiddle.hfql2.forms :as hfql-forms]
            [hyperfiddle.hfql2 :as-alias hfql]
            [hyperfiddle.hfql2.protocols :as hfqlp]
            [hyperfiddle.rcf :refer [tests tap %]]
            [hyperfiddle.hfql2.ast :as ast]
            [hyperfiddle.hfql2.analyzer :as ana]
            [hyperfiddle.hfql2.utils :refer [has-meta? original-object]]
            [hyperfiddle.ct.experiments.thunk :as thunks :refer [thunk thunk* thunk? force-thunk]]
            [hyperfiddle.ct.identity :refer [->Identity runIdentity]])
  (:import (hyperfiddle.ct.store Store)
           (hyperfiddle.ct.identity Identity)
           (hyperfiddle.ct.state State)
           (hyperfiddle.hfql2.forms FormT))
  (:refer-clojure :exclude [extend resolve meta bound-fn*]))

;; Used for the IO debug and trace messages emitted by getter, call and the many-multiplicity
;; branch of unfoldT.
(def logger (log/get-logger* "hyperfiddle.hfql2.interpreter"))

;; A nil object returns nil before hfqlp/nav is reached, so navigating from a missing parent value
;; yields nil.
(defn safe-ccp-nav [object key value]
  (when (some? object)
    (hfqlp/nav object key value)))

;; Rebindable navigation hook used by getter and by keyword-fn calls; it receives the object, the
;; key and (get object key default).
(def ^:dynamic *navigate* safe-ccp-nav)

;; hfql2 dynvars, looked up lazily by name
(def ^:private limit-var (delay (find-var 'hyperfiddle.hfql2/*limit*)))
;; These vars are looked up by name on first deref rather than at load time;
;; inject-dynamic-bindings derefs them only when a node carries ::hfql/limit or ::hfql/default.
(def ^:private default-var (delay (find-var 'hyperfiddle.hfql2/*default*)))

;; Returns metadata only for objects that can hold it, so callers may pass plain values, AST nodes
;; or QueryTs alike; a QueryT's metadata is its AST node.
(defn- meta [object]
  (when (has-meta? object)
    (clojure.core/meta object)))

(defn- resolve
  "Lookup `symbol` into `env` and return associated value. Throw if symbol cannot be found in `env`."
  ([symbol env]
   ;; find is used rather than get, so a symbol bound to nil or false returns that value instead of
   ;; being treated as unbound.
   (if-let [[_ value] (find env symbol)]
     value
     (throw (ex-info (str "Unable to resolve `" symbol "` from environment.") {:symbol symbol :env env}))))
  ([symbol env not-found]
   ;; In the not-found arity the missing-symbol throw is caught, and so is any other Throwable
   ;; raised during the lookup.
   (try
     (resolve symbol env)
     (catch #?(:clj Throwable :cljs :default) _ex
       not-found)))
  ([symbol]
   (partial resolve symbol)))

(defn thunked
  "thunked :: (a -> b) -> a -> Thunk b
  For non-::none strategies, captures the current binding frame so thunk bodies
  see dynamic bindings that were active when thunked-f was applied (e.g. from
  inject-dynamic-bindings)."
  ([strategy f]
   (fn thunked-f [a]
     ;; bound-fn* is applied each time thunked-f is called, so the captured frame is the one active
     ;; when the Reader runs, not when thunked was built.
     (let [f (if (= ::thunks/none strategy) f (clojure.core/bound-fn* f))]
       ;; a is forced before f sees it and f's result is forced as well, all inside one thunk of
       ;; the given strategy; nothing runs until that outer thunk is forced.
       (thunk* strategy #(force-thunk (f (force-thunk a)))))))
  ([f] (thunked ::thunks/none f)))

;; Normalizes to Either: a thunk is fmap'd so its content gets normalized, an Either passes through
;; unchanged, and anything else becomes Right. For example, 5 becomes Right 5.
(defn- ensure-either [%]
  (cond
    (thunk? %) (fmap ensure-either %)
    (either? %) %
    :else (either/right %)))

;; Through local, this rewrites the environment seen by the next Reader (getter or star) into a
;; thunk of Either of '%. An unbound '% or a thrown Exception becomes Left, so the failure flows
;; down as data.
(def ^:private focus-%
  (local (thunked (fn [env]
                    (try
                      (ensure-either (force-thunk (resolve '% env)))
                      (catch #?(:clj Exception :cljs :default) err
                        (either/left err)))))))

(defn- hydrate-from-bindings
  "Walk EDN, replacing symbols that match DI var names with their runtime values.
   Only touches symbols — safe on any data structure (symbol? is O(1), = on symbols is safe).
   Used as default ::hfql/defaults implementation to hydrate e.g. '*db* → <db>."
  [edn bindings]
  (clojure.walk/postwalk
    (fn [form]
      (if (symbol? form)
        ;; Keys in bindings are vars. A symbol matches when it equals the var's unqualified name,
        ;; so '*db* matches a var named *db* in any namespace. When two vars share a name, the
        ;; first one in map order wins.
        (if-some [[_ v] (some (fn [[var-obj val]]
                                (when (and (var? var-obj)
                                        (= (symbol (name (symbol var-obj))) form))
                                  [var-obj val]))
                          bindings)]
          v
          form)
        form))
    edn))

(defn- resolve-arguments-defaults
  "Two-step defaults pipeline for nodes with ::hfql/form-defaults or ::hfql/defaults.
   1. form-defaults: read params from env, fill nils with symbolic defaults
   2. defaults: hydrate symbolic → runtime (default: resolve DI symbols from scope)
   Runs under with-bindings* so both fns can access DI vars."
  [ast-node env form-defaults-fn defaults-fn]
  ;; params fixes the order of the final argument vector; the pipeline closure runs only inside
  ;; with-bindings*, so both user functions can read the DI vars.
  (let [params (ast/parameters ast-node)
        bindings (get env 'hyperfiddle.hfql2/*bindings* {})
        pipeline (fn []
                   ;; Step 1: read params, fill nils with symbolic defaults
                   (let [current (into {} (map (fn [sym]
                                                 [sym (try (let [v (force-thunk (resolve sym env))]
                                                             ;; A Right is unwrapped and a Left becomes nil, so a
                                                             ;; failed parameter reads as missing and can receive
                                                             ;; a symbolic default.
                                                             (if (either? v)
                                                               (either/either (constantly nil) identity v)
                                                               v))
                                                           ;; An unbound parameter, or any throw while forcing
                                                           ;; it, also reads as nil.
                                                           (catch #?(:clj Throwable :cljs :default) _e nil))]))
                                   params)
                         symbolic (if form-defaults-fn (form-defaults-fn current) current)
                         ;; Step 2: hydrate symbolic → runtime
                         hydrate (or defaults-fn
                                   ;; Default hydration walks each value and replaces symbols named
                                   ;; after vars in *bindings* with their bound values.
                                   (fn [m] (into {} (map (fn [[k v]]
                                                           [k (hydrate-from-bindings v bindings)]))
                                             m)))]
                     (hydrate symbolic)))
        result (with-bindings* bindings pipeline)]
    ;; Reindexing by params keeps parameter order, and params absent from the result map become
    ;; nil. This path always returns Right; an exception from the pipeline reaches the catch in
    ;; resolve-arguments and becomes Left there.
    (either/right (mapv #(get result %) params))))

(defn resolve-arguments
  "Resolve arguments for a callable node.
   For ::call nodes: arguments are Expr fns (env → value) from the `expr` macro.
   For symbol/var/runtime-value/lambda: no ::arguments, resolve parameters from env.
   When ::hfql/form-defaults or ::hfql/defaults is present, delegates to defaults pipeline."
  ([ast-node env]
   (try
     (let [attrs (extract ast-node)
           form-defaults-fn (::hfql/form-defaults attrs)
           defaults-fn (::hfql/defaults attrs)]
       (if (or form-defaults-fn defaults-fn)
         (resolve-arguments-defaults ast-node env form-defaults-fn defaults-fn)
         ;; With the applicative context bound to Either, sequenceA turns a vector of Eithers into
         ;; an Either of a vector, and any Left makes the whole result a Left.
         (binding [ap/*context* (ap/infer-applicative-context Either)
                   ap/*context-value* Either]
           (let [arguments (ast/arguments ast-node)]
             (if (seq arguments)
               ;; Call node: compiled arguments (Expr fns from the expr macro)
               (sequenceA
                 (mapv (fn [expr-fn]
                         (try
                           ;; Each compiled argument receives the whole env. If it throws, only
                           ;; that position becomes Left before sequenceA combines the positions.
                           (ensure-either (force-thunk (expr-fn env)))
                           (catch #?(:clj Throwable :cljs :default) err
                             (either/left err))))
                   arguments))
               ;; Non-call: resolve each parameter from env
               (sequenceA
                 (mapv (fn [parameter]
                         ;; Non-symbol parameters are passed through as literal argument values.
                         (if (symbol? parameter)
                           (try (ensure-either (force-thunk (resolve parameter env)))
                                (catch #?(:clj Throwable :cljs :default) err
                                  (either/left err)))
                           (either/right parameter)))
                   (ast/parameters ast-node))))))))
     ;; This outer catch also covers throws from the defaults pipeline and from the attribute
     ;; reads.
     (catch #?(:clj Throwable :cljs :default) err
       (either/left err))))
  ([ast-node]
   (partial resolve-arguments ast-node)))

;; (focus-arguments ast-node) is local over a thunked resolve-arguments, so the call Reader sees a
;; thunk of Either [args] in place of the env.
(def ^:private focus-arguments (comp local thunked resolve-arguments))

;; Collapses either side to its payload, so a Left yields the error object itself.
(defn- unwrap-either [e] (either/either identity identity e))

;; Builds a display form for a traversal's edge, using the scope env to substitute runtime values
;; where they are not marked symbolic.
(defn- template-symbolic-edge [env ast-node & [point-free?]]
  (let [edge (ast/edge ast-node)
        form (ast/form edge)
        parameters (ast/parameters edge)]
    (case (ast/node-type edge)
      ::ast/call (if (ast/partial? edge)
                   form
                   ;; keep symbolic parameters, substitute resolved arguments otherwise
                   (cons (first form)
                     ;; Parameters and resolved arguments are zipped by position. A position
                     ;; flagged :symbolic in the metadata of either keeps the written parameter,
                     ;; and the others show their value. For example, (f x y) with x resolving to 1
                     ;; and y symbolic gives (f 1 y).
                     (map (fn [parameter argument]
                            (if (or (:symbolic (clojure.core/meta parameter))
                                  (:symbolic (clojure.core/meta argument)))
                              parameter
                              argument))
                       parameters
                       (unwrap-either (resolve-arguments edge env)))))
      ::ast/symbol (cond
                     point-free? form
                     :else (list form (unwrap-either (force-thunk (resolve '% env '%)))))
      ::ast/star nil
      form)))

(declare hfql?)

;; Reads only the AST: a traversal uses its edge, and any other node uses itself. No env is needed,
;; so this works before seeding.
(defn- symbolic-edge-static [ast-node]
  (ast/symbolic-edge
    (case (ast/node-type ast-node)
      ::ast/traversal (ast/edge ast-node)
      ast-node)))

;; Accepts a QueryT, taking the AST from its metadata and the env from its Store position, or a
;; bare AST node carrying ::scope. Only traversals consult the env. point-free defaults to true,
;; which keeps a symbol edge as its bare form rather than (sym value).
(defn symbolic-edge [point & {::keys [point-free] :or {point-free true}}]
  (let [[ast-node scope] (if (hfql? point)
                           [(meta point) (pos (runCofreeT point))]
                           [point (::scope point)])]
    (case (ast/node-type ast-node)
      ::ast/traversal (template-symbolic-edge scope ast-node point-free)
      (symbolic-edge-static ast-node))))

(def ^{:private true
       :doc "Like `monad-reader/reader` but the read function only reruns if the environment has changed."}
  mem-reader (comp reader memoize-1))

;; Applies f to the original objects of objs. Returns the element of objs whose
;; original object is f's result, or the datafied result otherwise.
(defn- fmap-original-objects [f objs]
  (let [ret (f (map original-object objs))
        recovered (reduce (fn [r obj] (if (identical? ret (original-object obj)) (reduced obj) r)) ::not-found objs)]
    (if (identical? ::not-found recovered)
      ;; Results not identical to any input's original object go through hfqlp/datafy.
      (hfqlp/datafy ret)
      recovered)))

(defn- fmap-original-object [f obj]
  (fmap-original-objects (comp f first) [obj]))

(defn- getter-lookup-key
  "Return the key to use for map lookup, dispatching on AST node type.
  Uses `node-value` which returns the raw runtime value without options wrapping."
  [ast-node]
  (case (ast/node-type ast-node)
    ::ast/quoted-var (ast/node-value ast-node)
    ::ast/symbol     (ast/form ast-node)
    ;; Other node kinds use the node value with any quote removed by ana/unquote*.
    (ana/unquote* (ast/node-value ast-node))))

(defn- io-operation
  "Shared IO-wrapping skeleton for getter and call. `f` receives the resolved
  value(s) and returns the computed result. The wrapper handles memoized reading,
  weak caching, thunking, and Either error handling.
  `xform` (any -> any) is applied to the result after `f`, inside the try-catch
  (exceptions become Left). Defaults to `identity`."
  ([f xform]
   ;; mem-reader reruns the read only when the env changes, so asking again with the same env
   ;; reuses the same thunk and its cached result.
   (mem-reader
     (thunked ::thunks/weak
       ;; =<< binds over the incoming Either, so a Left input (a failed % or failed arguments)
       ;; skips f and stays Left.
       (=<< (fn [v]
              (try
                (either/right (xform (f v)))
                (catch #?(:clj Exception :cljs :default) err
                  (either/left err))))))))
  ([f] (io-operation f identity)))

;; Builds the IO Reader for key-like nodes: the key and default are computed once per AST node,
;; then each run looks up the key in the current value through *navigate*.
(defn- getter [ast-node]
  (let [key          (getter-lookup-key ast-node)
        xform        (or (::hfql/xform (extract ast-node)) identity)
        default-val  (::hfql/default (extract ast-node))]
    (io-operation
      (fn [%] (log/debug logger (fn [] (print-str "[IO]" `getter key)))
        ;; The lookup runs on the original object of %, and a result identical to that object
        ;; returns the incoming % object itself.
        (fmap-original-object #(*navigate* % key (get % key default-val)) %))
      xform)))

(defn- call [ast-node]
  ;; A keyword-fn node navigates its first argument by the keyword, the same way getter does.
  (let [call!   (if (= ::ast/keyword-fn (ast/kind ast-node))
                  (let [key (ast/form-resolved ast-node)
                        default-val (::hfql/default (extract ast-node))]
                    #(*navigate* % key (get % key default-val)))
                  (let [f       (ast/node-value ast-node)
                        f-sym   (ast/form-resolved ast-node)]
                    (if (and (symbol? f-sym)
                          ;; A symbol with a registered hfqlp/-hfql-resolve method is dispatched
                          ;; with the whole call form (f-sym arg1 arg2 …) instead of invoking the
                          ;; function value.
                          (contains? (methods hfqlp/-hfql-resolve) f-sym))
                      (fn [& args] (hfqlp/-hfql-resolve (apply list f-sym args)))
                      #(apply f %&))))
        xform   (or (::hfql/xform (extract ast-node)) identity)]
    (io-operation
      (fn [args]
        (log/debug logger (fn [] (print-str "[IO]" `call (ast/symbolic-edge ast-node))))
        ;; Arguments are unwrapped to their original objects before the call; if the result is
        ;; identical to one of them, that argument object is returned instead of a datafied result.
        (fmap-original-objects #(apply call! %) args))
      xform)))

;; Passes the incoming Either through unchanged, memoized and thunked; star-keys runs it with the
;; object itself as env.
(def ^:private star
  (mem-reader (thunked (=<< either/right))))

#?(:clj
;; with-bindings* pushes the given bindings and then captures the frame, so the returned fn
;; reinstalls those bindings when it is invoked later, even on another thread.
(defn- bound-fn*
  ([bindings f] (with-bindings* bindings clojure.core/bound-fn* f))
  ([f] (clojure.core/bound-fn* f))))

(defn- leaf
  ([ast-node Ra]
   ;; Pairs the node's value with an empty child list, which makes this node a leaf. The empty-map
   ;; bound-fn* captures the binding frame current when the leaf Reader runs.
   (fmap #(pair % ()) (reader (fn [env] ((bound-fn* {} (runReader Ra)) env)))))
  ([ast-node]
   (partial leaf ast-node)))

(declare seed)

;; Start from a key (string, long, variable, …) and return an HFQL form
;; representing that key, quoted when it would collide with HFQL syntax.
(defn- disambiguate-from-hfql-syntax [form]
  (cond
    ;; Non-negative ints, the symbols * and ..., and lists would be read as HFQL syntax, so they
    ;; are quoted. For example, key 0 becomes (quote 0) while key :a stays :a.
    (or (nat-int? form) (#{'* '...} form) (seq? form))
    (list 'quote form)
    :else form))

;; Inverse of disambiguate-from-hfql-syntax: a key usable for lookups on a map or a record.
(defn- undisambiguate-from-hfql-syntax [form]
  ;; Only forms that disambiguate-from-hfql-syntax would have quoted get unquoted; a quoted keyword
  ;; or string stays quoted.
  (if (and (ana/quoted? form)
        (let [inner (second form)]
          (or (nat-int? inner)
            (#{'* '...} inner)
            (seq? inner))))
    (ana/unquote* form)
    form))

;; Eagerly seeds each child navigator with the pull's env and forces its head, building a map from
;; the child's edge to its value. A Left contributes its error as the value, and any throw turns
;; the whole result into Left.
(defn- pull-peek-at-immediate-kids! [env kidsT]
  (try
    (either/right (into {}
                    (map pair
                      ;; Keys are the children's point-free symbolic edges turned back into lookup
                      ;; keys, so a star key shown as (quote 0) maps back to 0.
                      (fmap (comp undisambiguate-from-hfql-syntax symbolic-edge meta) kidsT)
                      ;; map pair zips keys with values; when two children share a key, into {}
                      ;; keeps the later one.
                      (->> kidsT
                        (fmap (seed env))
                        (fmap runCofreeT)
                        (fmap extract)
                        (fmap headF)
                        (fmap force-thunk)
                        (fmap (either/either identity identity))))))
    (catch #?(:clj Throwable :cljs :default) err
      (either/left err))))

(declare unfoldT)

(defn- recursion-point? [hfql]
  (or (ast/recur-node? hfql)
    (ast/recursion-point? hfql)))

;; True only for recursion points that recur directly: recur nodes or star traversals.
(defn- direct-recursion-point? [hfql]
  (and (recursion-point? hfql)
    (or (ast/recur-node? hfql)
      (ast/star-traversal? hfql))))

(defn- star-keys
  "Attempt to get dynamic pull keys for `[*]` on a supposedly map-like object.
Does not call into datafy as we want datafy calls to be explicit from userland.
Pulling on non-maps (non associative) is perfectly fine.
  E.g.: in [File/.getName *], file is not a map so star will produce no keys.
  The alternative would be to throw. We prefer to let the user datafy beforehand and then call `*`.
  "
  [object]
  (either/either
    (constantly ()) ; lax: no keys on error
    (fn [associative]
      ;; Probing the first element rejects collections whose elements are not map entries, such as
      ;; a vector of numbers; on the JVM an empty collection also lands in the catch, giving no
      ;; keys.
      (try (key (first associative)) ; throws unless elements are map entries
           (map disambiguate-from-hfql-syntax (map key associative))
           (catch #?(:clj Throwable :cljs :default) _e ())))
    ;; star is run with the Either object as its env, so it hands back the object itself wrapped in
    ;; a thunk.
    (force-thunk (runReader star object))))

(defn- inject-dynamic-bindings
  "Transform a Reader (env -> a) such that when run, the value associated to
  `hyperfiddle.hfql2/*bindings*` in `env` is installed in dynamic scope. The `*bindings*` value is
  expected to be compatible with `clojure.core/with-bindings*`. I.e. a map of
  `{#'var value, ...}`.
  When `ast-node` has :limit or :default (from options syntax or metadata),
  their values are bound to the corresponding hfql2 dynvars."
  [ast-node Ra]
  (mem-reader
   (fn [env]
     (let [bindings (get env 'hyperfiddle.hfql2/*bindings* {})
           a (extract ast-node)
           bindings (if (::hfql/limit a)
                      (assoc bindings @limit-var (::hfql/limit a))
                      bindings)
           bindings (if (::hfql/default a)
                      (assoc bindings @default-var (::hfql/default a))
                      bindings)]
       ;; The bindings apply only while this Reader runs; since mem-reader keys on env, a changed
       ;; *bindings* entry in env causes a rerun.
       ((bound-fn* bindings (runReader Ra)) env)))))

(defn- insert-at [index collA collB]
  ;; Splices collB into collA before position index; an index past the end, such as ##Inf, appends.
  (concat (take index collA) collB (drop index collA)))

(tests
  (insert-at 0 [] [1 2 3]) := [1 2 3]
  (insert-at 0 [2] [1 3]) := [1 3 2]
  (insert-at 2 [1 3] [2]) := [1 3 2]
  (insert-at 1 [1 3] [2]) := [1 2 3]
  (insert-at 2 [1 2] [3]) := [1 2 3]
  )

(defn traversal-only-recursion?
  "True if this AST node is a recursion-point whose lineage (self included,
  up to the recursion target) contains only traversals — no pull. Uses the
  same partial-ancestor walk as find-recursion-target."
  [ast-node]
  (if (ast/recursion-point? ast-node)
    ;; Walks ::parent links upward from the node itself while ancestors are partial; the first
    ;; non-partial ancestor ends the lineage.
    (let [lineage (take-while ast/partial?
                    (take-while some?
                      (iterate ::parent ast-node)))]
      (every? ast/traversal? lineage))
    ;; In this branch the node is not a recursion point, so this returns that falsy test.
    (ast/recursion-point? ast-node)))

;; Among the partial ancestors (self included), picks the nearest one already marked as a recursion
;; root, else the topmost partial ancestor, and marks it as a root.
(defn- find-recursion-target [hfql]
  (let [ancestors (take-while ast/partial? (take-while some? (iterate ::parent hfql)))
        nearest-root (some (fn [parent] (when (ast/recursion-root? parent) parent)) ancestors)]
    (ast/mark-recursion-root (or nearest-root (last ancestors)))))

(defn- recurse-or-stop
  "Given an hfql node and a child node that may carry a recursion limit, find
  the recursion root and return it with a decremented limit. Returns nil if the
  limit is exhausted."
  [hfql limit-source]
  ;; The root's own limit wins over the child's. On first entry the root has none, so the child's
  ;; limit is used, and the decremented value is stored on the root for later rounds. Tracing a
  ;; limit of 2: roots get 1 and then 0, and 0 stops. No limit at all means no recursion.
  (let [recursion-root (find-recursion-target hfql)
        limit (or (ast/recursion-limit recursion-root)
                  (ast/recursion-limit limit-source)
                  0)]
    (if (pos? limit)
      (mapHead #(assoc % ::ast/recursion-limit (dec limit)) recursion-root)
      nil)))

(defn- recursion-children
  "Check recursion limit on `limit-source` and either produce [wrapped-root] or [].
  `wrap-fn` transforms the root before wrapping (e.g. ast/mark-recursive-child)."
  [ast-node limit-source wrap-fn]
  (if-let [root (recurse-or-stop ast-node limit-source)]
    [(wrap-fn root)]
    []))

(defn- link-parent
  "Annotate `child` with a parent reference to `parent-node`."
  ([parent-node child]
   (assoc child ::parent parent-node))
  ([parent-node]
   (partial link-parent parent-node)))

(defn- resolve-pull-children
  "Given pull's children AST nodes and the current % value, compute ordered
  static+dynamic children and an optional recursion point. Returns
  {:keys [ordered-kids recur-point]}.
  Empty children default to star behavior (`[] ≅ [*]`), favoring REPL-driven
  exploratory DX. See monoidal rules in the body comment."
  [children percent]
  ;; [] behaves as [*]; star keys already pulled statically are not repeated;
  ;; star keys are inserted where `*` appears (or appended when absent).
  (let [[[star?] kids] (if (empty? children)
                         [[true] ()]
                         ;; group-by-pred splits the children into star and non-star groups; only
                         ;; whether any star exists is kept, and the non-star nodes become the
                         ;; static kids.
                         (group-by-pred ast/star? children))
        star-position  (if (empty? children)
                         0
                         ;; This is the index of the first * among the original children, or ##Inf
                         ;; when there is none. For example, [:a * :b] gives 1, so insert-at places
                         ;; the star keys between :a and :b, and keys already pulled statically are
                         ;; dropped from them.
                         (or (ffirst (filter (comp ast/star? second)
                                       (map-indexed vector children)))
                           ##Inf))
        dynamic-keys   (when star? (star-keys (ensure-either percent)))
        static-keys    (set (map symbolic-edge-static kids))
        remaining-star-keys (remove static-keys dynamic-keys)
        star-kids      (map (ana/analyze {}) remaining-star-keys)
        recur-point    (first (filter direct-recursion-point? (concat kids star-kids)))
        kids           (remove direct-recursion-point? kids)
        star-kids      (remove direct-recursion-point? star-kids)]
    {:ordered-kids (insert-at star-position kids star-kids)
     :recur-point  recur-point}))

(defn- traversal-continuation
  "Given a traversal ast-node and its direct child (already parent-linked),
  compute the children vector. Handles star-unwrapping and recursion."
  [ast-node direct-child]
  ;; A star-traversal child is stepped over: its single inner child is relinked with this traversal
  ;; as parent.
  (if (ast/star-traversal? direct-child)
    (let [unwrapped (link-parent ast-node (first (unwrap direct-child)))]
      (if (ast/recur-node? unwrapped)
        (recursion-children ast-node unwrapped identity)
        [unwrapped]))
    ;; When this traversal is itself a recursion point, the child is replaced by the recursion root
    ;; if the limit allows, or by nothing.
    (if (recursion-point? ast-node)
      (recursion-children ast-node direct-child identity)
      [direct-child])))

(defn hfql-coalgebra
  "A coalgebra transforming one HFQL AST node (a RoseTree) into an effectful Reader.
  When run, this Reader yields (Pair value children), where:
  - value is the computed result for this node (often a thunk).
  - children are the AST nodes to unfold next. There may be none (leaf nodes).

  The `unfoldT` function is in charge of:
  - running the Reader with a seeded environment (scope),
  - recursively applying hfql-coalgebra onto returned child nodes,
  - wrapping the result into an HFQLT (CofreeT-backed navigator).

  Note: pull and traversal branches pre-unfold some children internally
  (e.g. peek-at-immediate-kids, edge traversals) before returning them
  alongside the remaining AST children for unfoldT to process."
  [ast-node]
  ;; Each branch yields a function from the AST node to a Reader over env; the Reader yields (pair
  ;; value children).
  (let [children (unwrap ast-node)
        transform
        (case (ast/node-type ast-node)
          ::ast/pull
          ;; The pull's value is a map of its immediate children's values, computed only when
          ;; forced. Its children are the ordered kids plus, when a direct recursion point was
          ;; removed from them, a recursion root if the limit allows.
          (constantly (mem-reader
                        (fn [env]
                          (try
                            ;; '% is read raw from env here; resolve-pull-children wraps it with
                            ;; ensure-either before asking star for keys.
                            (let [{:keys [ordered-kids recur-point]} (resolve-pull-children children (get env '%))]
                              (pair
                                ;; The kids are unfolded separately for this peek, apart from the
                                ;; children that unfoldT unfolds from the returned list.
                                (thunk* ::thunks/none #(pull-peek-at-immediate-kids! env (map (unfoldT hfql-coalgebra) ordered-kids)))
                                (map (link-parent ast-node)
                                  (mappend ordered-kids
                                    (if recur-point
                                      (recursion-children ast-node recur-point ast/mark-recursive-child)
                                      [])))))
                            ;; On failure the value is a Left and there are no children.
                            (catch #?(:clj Exception :cljs :default) err
                              (pair (thunk* ::thunks/none #(either/left err)) []))))))

          ::ast/recur
          ;; The value is the current '%, where an unbound '% becomes Left; the single child is the
          ;; recursion target, found without decrementing any limit.
          (constantly (mem-reader
                        (fn [env]
                          (pair
                            (thunk* ::thunks/none #(try (ensure-either (resolve '% env))
                                                        (catch #?(:clj Throwable :cljs :default) err
                                                          (either/left err))))
                            [(find-recursion-target ast-node)]))))

          ::ast/traversal
          ;; A symbol edge whose value is not a function is treated as a lexical variable: its
          ;; value becomes '% and the edge is evaluated as identity.
          (let [lexical-symbol? (and (ast/symbol-node? (ast/edge ast-node)) ; scalar variable (only)
                                  (not (fn? (ast/node-value (ast/edge ast-node)))))
                lexical-value (ast/node-value (ast/edge ast-node))
                edgeT (unfoldT hfql-coalgebra
                        (cond
                          (ast/star-traversal? ast-node) (ana/hfql identity)
                          lexical-symbol? (ana/hfql identity)
                          :else (ast/edge ast-node)))]
            (constantly
              (mem-reader
                (fn [env]
                  (let [env (force-thunk env) ; env may be a thunk
                        env' (if lexical-symbol?
                               ;; The lexical value replaces '% only in the env given to the edge;
                               ;; the continuation children are seeded by unfoldT with this node's
                               ;; own value.
                               (assoc env '% (either/right lexical-value))
                               env)]
                    (pair
                      ;; The edge navigator's extracted value at env' becomes this traversal's
                      ;; value.
                      (extract (seed env' edgeT))
                      (traversal-continuation ast-node (link-parent ast-node (first children)))))))))

          ::ast/quoted-var
          ;; Key-like nodes: focus-% supplies the current value as an Either, and getter looks up
          ;; the node's key in it.
          (comp (leaf ast-node) focus-% getter)

          ::ast/string
          (comp (leaf ast-node) focus-% getter)

          ::ast/literal
          (comp (leaf ast-node) focus-% getter)

          ::ast/keyword
          (comp (leaf ast-node) focus-% getter)

          ; Clojure invocations
          ::ast/call
          ;; Callable nodes: focus-arguments supplies the resolved argument vector, and call
          ;; applies the function to it.
          (comp (leaf ast-node) (focus-arguments ast-node) call)

          ::ast/symbol
          ;; A macro or special-form symbol has no function value to apply, so it is used as a
          ;; lookup key instead.
          (if (ana/macro-or-special-symbol? ast-node)
            (comp (leaf ast-node) focus-% getter)
            (comp (leaf ast-node) (focus-arguments ast-node) call))

          ::ast/var
          (comp (leaf ast-node) (focus-arguments ast-node) call)

          ::ast/runtime-value
          (comp (leaf ast-node) (focus-arguments ast-node) call)

          ::ast/quoted-symbol
          (comp (leaf ast-node) focus-% getter)

          ::ast/star
          ;; star passes the current value through unchanged.
          (comp (leaf ast-node) focus-% (constantly star))

          ::ast/lambda
          (comp (leaf ast-node) (focus-arguments ast-node) call))]
    ;; Every branch is wrapped so that the env's *bindings*, plus the node's limit and default, are
    ;; in dynamic scope while its Reader runs.
    (inject-dynamic-bindings ast-node (transform ast-node))))

(declare queryt-equals queryt-hash)

;; Pairs an AST node, exposed as metadata, with a CofreeT over a Store of envs. withMeta swaps the
;; AST while sharing the same computation, so vary-meta edits node annotations without touching
;; values.
(deftype QueryT [ast CofreeT]
  clojure.lang.IObj
  clojure.lang.IMeta

  (withMeta [_ m] (QueryT. m CofreeT))

  (meta [_] ast)

  ComonadCofree
  ;; Each child gets a reference to this QueryT under ::hfql/parent in its AST metadata.
  (-unwrap [this] (fmap #(vary-meta % assoc ::hfql/parent this) (unwrap CofreeT)))

  Comonad
  (-extract [_] (extract CofreeT))
  ;; Rebuilds the Store so that, at any env, f receives the QueryT focused at that env and each
  ;; child is extended recursively; the original position is kept.
  (-extend [_ f]
    (let [inner-store ^Store (runCofreeT CofreeT)]
      (QueryT. ast
        (->CofreeT
          (store (fn [env']
                   (let [focused-store (seek env' inner-store)
                         cofreeF (extract focused-store)
                         focused-query (QueryT. ast (->CofreeT focused-store))
                         result (f focused-query)
                         children (tailF cofreeF)
                         extended-children (fmap #(extend f %) children)]
                     (->CofreeF result extended-children)))
            (pos inner-store))))))
  (-duplicate [this]
    ;; Since duplicate is extend identity, each node's value becomes the QueryT focused at that
    ;; node, which is what synthesize relies on.
    (extend identity this))

  ICofreeT ; specialized extract
  (-runCofreeT [_] (runCofreeT CofreeT))

  Functor
  (-fmap [_ f] (QueryT. ast (fmap f CofreeT)))

  optics/Field1
  ;; The Field1 lens views and replaces the AST; Field2 below does the same for the CofreeT.
  (__1 [_]
    (optics/lens (fn __1-getter [^QueryT q]
                   (.ast q))
      (fn __1-setter [^QueryT q new-ast]
        (QueryT. new-ast (.CofreeT q)))))

  optics/Field2
  (__2 [_]
    (optics/lens (fn __2-getter [^QueryT q]
                   (.CofreeT q))
      (fn __2-setter [^QueryT q new-ct]
        (QueryT. (.ast q) new-ct))))

  Object
  ;; seeded? only checks that '% is bound to a non-nil value at the Store position; error? is
  ;; :unknown unless '% is a realized thunk or an Either.
  (toString [this]
    (let [scope    (runCofreeT CofreeT)
          %        (get (pos scope) '%)
          seeded?  (some? %)
          realized? (or (and (thunk? %) (realized? %)) seeded?)
          error?   (cond
                     (and (thunk? %) (clojure.core/realized? %)) (left? (force-thunk %))
                     (either? %) (left? %)
                     :else :unknown)]
      (str "#hfql/Query " {:shape (ast/form ast) :seeded? seeded? :realized? realized? :error? error?})))
  ;; The hash uses only the node id while equality also compares env, so equal QueryTs always share
  ;; a hash.
  (hashCode [this] (queryt-hash this))
  (equals [this other] (queryt-equals this other)))

#?(:clj  (defmethod print-method QueryT [v ^java.io.Writer w] (.write w (.toString ^Object v)))
   :cljs (extend-type QueryT IPrintWithWriter (-pr-writer [mv w opts] (-write w (.toString mv)))))

(defn ->hfqlT [ast fwa] (->QueryT ast (->CofreeT fwa)))

(defn hfql? [obj]
  (instance? QueryT obj))

(defn- queryt-equals [^QueryT this ^QueryT other]
  (or (identical? this other)
    (and (instance? QueryT this)
      (instance? QueryT other)
      (= (ast/node-id (.-ast this)) (ast/node-id (.-ast other)))
      (= (pos (runCofreeT this)) (pos (runCofreeT other))))))

(defn- queryt-hash [^QueryT queryt]
  (hash (ast/node-id (.-ast queryt))))

(defn hoistHfqlT
  "Apply f to metadata at every node in the HFQLT tree. Lazy — children are only transformed when accessed."
  [f t]
  (let [inner-store (runCofreeT t)
        store' (fmap (fn [cofreeF]
                       (->CofreeF (headF cofreeF)
                         ;; hoistHfqlT is applied to children inside the Store's fmap, so child
                         ;; metadata is rewritten only when a position is peeked.
                         (fmap #(hoistHfqlT f %) (tailF cofreeF))))
                 inner-store)]
    (->QueryT (f (meta t)) (->CofreeT store'))))

(defn- limit-collection
  "Truncate coll to at most limit items, preserving metadata.
  When limit is ##Inf, returns the seqed collection as-is."
  [limit coll]
  (let [s (cd/to-seq coll)]
    ;; Any finite limit, 0 included, truncates. For example, limit 2 on [a b c] gives (a b)
    ;; carrying the vector's metadata.
    (if (Double/isInfinite (double limit))
      s
      (with-meta (take limit s) (clojure.core/meta coll)))))

(defn- tag-hfqlt-identify
  "If the AST node declares a column-level `-identify` function (from form/key
   metadata via set-metadata), tag the HFQLT metadata RoseTree with a `-identify`
   record extra. This makes the HFQLT itself Identifiable via extend-via-metadata.
   The closure extracts the cell value and delegates to the AST-level function,
   respecting three-tier precedence: value metadata > AST-level > value protocol.
   If tier 1+3 returns nil (value has no identity), tier 2 (AST-level) fires.
   This is intentional — nil identity means \"I don't know, ask the column.\""
  [ast-node hfqlT]
  (let [ast-identify-fn (get (extract ast-node) 'hyperfiddle.hfql2.protocols/-identify)]
    (if (nil? ast-identify-fn)
      hfqlT
      (vary-meta hfqlT assoc 'hyperfiddle.hfql2.protocols/-identify
        (fn [o]
          ;; o is the tagged QueryT. Its current head is forced, and a Left is treated as a missing
          ;; value.
          (let [cofreeF (extract (runCofreeT o))
                either-value (force-thunk (headF cofreeF))
                value (either/either (constantly nil) identity either-value)
                identity-v (when (some? value)
                             (cond
                               (and (has-meta? value)
                                 (contains? (clojure.core/meta value) 'hyperfiddle.hfql2.protocols/-identify))
                               (hfqlp/-identify value)
                               (satisfies? hfqlp/Identifiable value)
                               (hfqlp/-identify value)
                               :else nil))]
            ;; If the value-level lookups return nil, the column-level function decides, receiving
            ;; the unwrapped value (possibly nil).
            (or identity-v (ast-identify-fn value))))))))

(defn unfoldT
  "Build an HFQLT navigator from an AST (rose tree) using a coalgebra.
  The coalgebra transforms each AST node into a Reader Env (Pair value children).
  The result is an HFQLT instance wrapping a Store comonad — seed it with an
  environment to traverse."
  ([coalgebra]
   (partial unfoldT coalgebra))
  ([coalgebra ast-node]
   ;; The coalgebra runs once per AST node here; the Store reruns the resulting memoized Reader for
   ;; each env.
   (let [step (coalgebra ast-node)]
     (tag-hfqlt-identify ast-node
       (->hfqlT
         ;; ::static-children unfolds the AST children without any env, so child metadata can be
         ;; navigated without running IO.
         (assoc ast-node ::static-children
           (map (comp (unfoldT coalgebra) #(assoc % ::parent ast-node)) (unwrap ast-node)))
         ;; peek is the Store's read function; it is called with the current seed as scope.
         (store (fn peek [scope]
                  (let [[value children] (runReader step scope)
                        value' (thunk* ::thunks/hard (fn [] (ensure-either (extract value))))]
                    (->CofreeF value
                      ;; With single multiplicity, each child is unfolded and seeded with a scope
                      ;; where '% is this node's value. A pull keeps its scope as is, because its
                      ;; children read from the same current value.
                      (if (not (ast/multiplicity-many? ast-node))
                        (let [scope (if (= ::ast/pull (ast/node-type ast-node))
                                      scope
                                      (assoc scope '% value'))]
                          (map (comp (seed scope) (unfoldT coalgebra)) children))
                        ;; With many multiplicity, only the first AST child is used, as the
                        ;; template for every element.
                        (if (empty? children)
                          ()
                          ;; one child per element of the forced collection, realized lazily
                          (let [childT (unfoldT coalgebra (first children))]
                            ;; lazy-seq defers forcing the collection, and so the IO, until the
                            ;; children are first asked for.
                            (lazy-seq
                              (log/trace logger (fn [] (print-str "Running IO for * traversal." (ast/symbolic-edge (or (ast/edge ast-node) ast-node)))))
                              ;; A Left collection yields no children. ::hfql/limit truncates the
                              ;; collection, so limit 10 on a 1000-element result gives 10
                              ;; children.
                              (let [forced (either/either (constantly ()) identity (force-thunk value'))
                                    limit (::hfql/limit (extract ast-node) ##Inf)
                                    forced (limit-collection limit forced)]
                                (map-indexed (fn [positional-index value_i]
                                               ;; Each element is navigated from the collection with
                                               ;; a nil key inside a weak thunk, so a navigation
                                               ;; error becomes a Left for that child alone.
                                               (let [% (thunk* ::thunks/weak (fn [] (try (either/right (safe-ccp-nav forced nil value_i))
                                                                                         (catch #?(:clj Throwable :cljs :default) err
                                                                                           (either/left err)))))]
                                                 ;; positional-index records each element's order in
                                                 ;; its child's AST metadata.
                                                 (vary-meta (seed (assoc scope '% %) childT)
                                                   assoc ::hfql/positional-index positional-index)))
                                  (cd/to-seq forced))))))))))
           ;; The Store starts at the node's lexical env; seed moves it elsewhere.
           (ast/lexical-env ast-node)))))))

(defn seed
  "Sets the environment of an HFQLT instance. Any point of the tree can be re-seeded. Re-seeding busts cached IO."
  ([env] (partial seed env))
  ([env t]
   ;; seek repositions the Store, and ::scope copies the env into the AST so symbolic-edge can read
   ;; it from a bare node.
   (->hfqlT (assoc (meta t) ::scope env) (seek env (runCofreeT t)))))

(defmacro -hfql [hfql]
  `(unfoldT hfql-coalgebra (ana/hfql ~hfql)))

(defn- -values [T]
  ;; Walks every node in cofree-seq order, forcing each value and collapsing Either to its payload.
  (map (comp (either/either identity identity) force-thunk extract) (cofree-seq T)))

(defn nth-child
  "nth-child :: Int -> AffineTraversal HFQLT HFQLT HFQLT HFQLT
   Focus on the nth child (0-indexed) of an HFQLT node via `unwrap`.
   Returns an optic: composable with `comp`, usable with `view`/`preview`/`over`.
   Miss (out of bounds) returns the node unchanged."
  [n]
  (optics/affine
    (fn [T]
      (let [children (unwrap T)]
        ;; Indexes the realized children; an index out of range focuses nothing and returns T on
        ;; the Left.
        (if-let [c (nth children n nil)]
          (either/right c)
          (either/left T))))
    (fn [T _b] T)))

(defn tree-children
  "Extract children from an HFQLT (CofreeT) or Form (FreeT).
   CofreeT: children via ComonadCofree's unwrap.
   FreeT: children via FreeF's continuation (Identity base only for now)."
  [T]
  ;; A FreeT node keeps its children in its FreeF layer; a PureF layer (a leaf) has none.
  (if (instance? hyperfiddle.ct.free.FreeT T)
    (let [ff (runIdentity (runFreeT T))]
      (if (free-f? ff)
        (.-fb ^hyperfiddle.ct.free.FreeF ff)
        []))
    (unwrap T)))

(defn tree-symbolic-edge
  "Read the symbolic edge from a tree node. Works on both HFQLT and FreeT.
   HFQLT: uses the interpreter's symbolic-edge function (reads Store + AST).
   FreeT: reads the AST symbolic edge directly from propagated metadata."
  [node]
  ;; A FreeT node carries its AST as plain metadata and has no env, so only the static edge is
  ;; available.
  (if (instance? hyperfiddle.ct.free.FreeT node)
    (if-let [ast-node (clojure.core/meta node)]
      (symbolic-edge-static ast-node)
      nil)
    (symbolic-edge node)))

(defn- tree-replace-child
  "Replace the child at position `idx` in T. Works on both CofreeT and FreeT."
  [T idx new-child]
  (if (instance? hyperfiddle.ct.free.FreeT T)
    ;; assoc by index expects the children to be a vector. The rebuilt FreeT keeps the monad
    ;; context and the node's metadata.
    (let [ff (runIdentity (runFreeT T))
          children (.-fb ^hyperfiddle.ct.free.FreeF ff)
          new-children (assoc children idx new-child)]
      (with-meta
        (->FreeT
          (->Identity
            (->FreeF new-children))
          (.-m-ctx ^hyperfiddle.ct.free.FreeT T)
          nil)
        (clojure.core/meta T)))
    T))

(defn child
  "child :: SymbolicEdge -> AffineTraversal T T T T
   Focus on the child whose symbolic-edge matches `edge`.
   Polymorphic: works on HFQLT (CofreeT) and Form (FreeT via dualize).
   Composable with `comp`, usable with `view`/`preview`/`over`.
   Setter works on FreeT (replaces child at matched position)."
  [edge]
  (optics/affine
    (fn [T]
      (let [cs (tree-children T)]
        ;; Children are scanned in order, and the first whose symbolic edge equals edge is focused;
        ;; later duplicates are unreachable.
        (if-let [[_ c] (first (keep-indexed
                                (fn [i c]
                                  (when (= edge (tree-symbolic-edge c)) [i c]))
                                cs))]
          (either/right c)
          (either/left T))))
    ;; The setter finds the same first matching index and replaces the child at that position.
    (fn [T new-child]
      (let [cs  (tree-children T)
            idx (first (keep-indexed
                         (fn [i c]
                           (when (= edge (tree-symbolic-edge c)) i))
                         cs))]
        (if idx
          (tree-replace-child T idx new-child)
          T)))))

(def children
  "children :: Traversal HFQLT HFQLT HFQLT HFQLT
   Traversal over all children of an HFQLT node (via `unwrap`).
   Use with `toListOf`, `over`, etc.
   (toListOf children T) — all children as a vector
   (over children f T)   — map f over each child"
  (optics/traversal
    (fn [a->fb T]
      (let [kids (unwrap T)]
        (if (seq kids)
          ;; Children are traversed as a vector in the ambient applicative; a node with no children
          ;; gives pure [].
          (hyperfiddle.ct.traversable/traverse a->fb (vec kids))
          (ap/pure []))))))

(defn leaf-value
  "Extract the plain value from a FreeT leaf node.
   Handles the thunk + Either wrapping that HFQLT uses: PureF.a is a thunked
   Either from dualize. force-thunk evaluates the thunk, either extracts the
   Right value (or nil for Left/error)."
  [freeT-node]
  (let [ff (runIdentity (runFreeT freeT-node))]
    (if (pure-f? ff)
      (let [raw (.-a ^hyperfiddle.ct.free.PureF ff)]
        (either/either (constantly nil) identity (force-thunk raw)))
      nil)))

(defn hfql-collect
  "Merge a dualized form (FreeT) back into an HFQLT, recursively.
   Uses the original HFQLT as shape witness: branch annotations come from
   the original's Store. Leaf values come from the form's PureF.
   Returns an HFQLT with proper metadata at every level — not just the root."
  [original-hfqlt form]
  (let [original-inner (runCofreeT original-hfqlt)
        ff (hyperfiddle.ct.pairing/pair (fn [_cf ff] ff) original-inner (runFreeT form))]
    (if (pure-f? ff)
      (let [raw-val (.-a ^hyperfiddle.ct.free.PureF ff)
            wrapped (if (thunk? raw-val)
                      raw-val
                      ;; A plain leaf value is wrapped as a thunk of Right to match the value shape
                      ;; of HFQLT nodes.
                      (thunk* ::thunks/hard (fn [] (either/right raw-val))))]
        (->hfqlT (clojure.core/meta original-hfqlt)
          (store (constantly (->CofreeF wrapped [])) (pos original-inner))))
      (let [original-children (unwrap original-hfqlt)
            form-children (.-fb ^hyperfiddle.ct.free.FreeF ff)
            collected-kids (mapv hfql-collect original-children form-children)]
        (->hfqlT (clojure.core/meta original-hfqlt)
          ;; A branch's head still comes from the original Store, peeked at the requested position.
          (store (fn [s] (->CofreeF (headF (hyperfiddle.ct.store/peek s original-inner)) collected-kids))
            (pos original-inner)))))))

(defn- _inc [x]
  ;; Prints before incrementing, so tests can see when and how often IO runs.
  (prn 'IO! '_inc x)
  (inc x))

(defrecord _Box [x])

(defn- extract-right-value-or-keep-left-error [x]
  ;; A Right unwraps to its value; a Left stays a Left.
  (either/either either/left identity x))

(defn pull-algebra
  "F-algebra for Datomic-pull-style reshaping of an HFQL tree.
   WHY public: users may pass custom algebras to `synthesize` — pull-algebra
   is the canonical one, and the reference implementation for writing new ones.
   φ :: W a → [b] → b — receives a comonadic node and its folded children."
  [W children]
  (let [ast-node (meta W)]
    (case (ast/node-type ast-node)
      ::ast/traversal
      (thunk* ::thunks/none
        (fn []
          ;; A traversal folds to {edge value}, but a star traversal returns its bare value so it
          ;; merges into the parent pull map.
          (let [key (symbolic-edge W ::point-free true)
                val (if (seq children)
                      ;; Many-multiplicity traversals yield a seq with one result per element;
                      ;; single ones take their first child's result, and childless ones use the
                      ;; node's own value with any Left kept.
                      (if (ast/multiplicity-many? ast-node)
                        (map (comp original-object force-thunk) children)
                        (original-object (force-thunk (first children))))
                      (original-object (extract-right-value-or-keep-left-error (force-thunk (extract W)))))]
            (if (ast/star-traversal? ast-node)
              val
              {key val}))))

      ::ast/pull
      (thunk* ::thunks/none
        (fn []
          (into {}
            ;; The child QueryTs are zipped with their folded results: traversal results are maps
            ;; merged by into, and other kinds become [edge value] entries.
            (map (fn [W value]
                   (let [ast-node (meta W)]
                     (case (ast/node-type ast-node)
                       ::ast/traversal (force-thunk value)
                       (pair (symbolic-edge W ::point-free true) (original-object (force-thunk value))))))
              (unwrap W)
              children))))

      ;; A leaf yields its value mapped so that a Right becomes the plain value and a Left stays a
      ;; Left.
      (fmap extract-right-value-or-keep-left-error (extract W)))))

(defn- fold-postorder-bound
  "Like cofree/fold-postorder but captures the JVM thread binding frame at each
   level, so lazy child sequences restore it when iterated. Prevents dynamic
   binding loss when pull's lazy results are consumed outside the original
   binding context. On CLJS, falls back to plain recursion (capturing is identity)."
  ([φ w]
   ;; capturing wraps each recursive fold so it runs under the binding frame active when this level
   ;; was folded, even if the lazy map is realized later.
   (φ (extract w) (map (capturing (fold-postorder-bound φ)) (unwrap w))))
  ([φ]
   (partial fold-postorder-bound φ)))

(defn- synthesize-bound
  "Like cofree/synthesize but uses fold-postorder-bound to capture the JVM thread
   binding frame. This ensures dynamic bindings active at synthesis time are
   preserved when lazy children in the result are iterated later, outside the
   original binding context."
  ([φ w]
   ;; Extending with the fold makes each node's new value the folded result of its own subtree.
   (extend (fold-postorder-bound φ) w))
  ([φ]
   (partial synthesize-bound φ)))

(defn synthesize
  "Apply an F-algebra bottom-up over a QueryT, producing a new QueryT whose
   values are the algebra's results. This is the comonadic extend ∘ fold.
   WHY public: HFQL's pull is just one algebra. Users can write custom algebras
   (e.g. transaction synthesis, validation) and apply them uniformly.
   (synthesize pull-algebra q) ≡ (pull q)
   (synthesize my-tx-algebra q) → custom synthesis"
  [algebra W]
  ;; Duplicating first makes each node's value its own QueryT, which is what the algebra receives
  ;; through extract inside the fold.
  ((synthesize-bound algebra) (duplicate W)))

(defn pull
  "Equivalent of `datomic.api/pull`. Reshape an HFQL tree `W` into a post-order version of the same tree.
  Lazy in theory, eager in practice.
  `(pull W)` is O(1) and its result can be navigated just like `W`. The type is
  W a -> W a. But because the tree returned by pull is now in post-order,
  navigating onto the first value will eagerly traverse the entire tree.
  Further navigation will still be lazy, but will be produced from an already
  fully realized tree.

  Asking for all values of (pull W) means traversing the eagerly projected
  expression. This can be seen as a \"renavigation\" onto a precomputed tree.
  "
  [W]
  ;; Same as (synthesize pull-algebra W); each node's value becomes the pulled shape of its
  ;; subtree.
  ((synthesize-bound pull-algebra) (duplicate W)))

(defn- -retraverse [pulledT]
  ;; Forces every value of an already pulled tree in cofree-seq order, without unwrapping Either.
  (map force-thunk (map extract (cofree-seq pulledT))))

(defn- nav*
  "nav* = force-thunk ∘ extract"
  [hfqlT]
  (force-thunk (extract hfqlT)))
