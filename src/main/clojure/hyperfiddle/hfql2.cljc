;; Public HFQL API. A query is compiled with `hfql` into an HFQLT navigator (see
;; hyperfiddle.hfql2.interpreter), seeded with an environment, then either pulled eagerly or
;; navigated point by point. A point is an HFQLT; its metadata is its AST node, carrying
;; ::parent (set when reached through next-steps), ::positional-index and ::error.
(ns hyperfiddle.hfql2
  "HFQL: compile, seed, pull and navigate queries."
  (:refer-clojure :exclude [nth])
  (:require [hyperfiddle.hfql2.analyzer :as ana]
            [hyperfiddle.hfql2.ast :as ast]
            [hyperfiddle.hfql2.interpreter :as i]
            [hyperfiddle.hfql2.protocols :as hfqlp]
            [hyperfiddle.ct.comonad :refer [extract]]
            [hyperfiddle.ct.cofree :refer [unwrap runCofreeT]]
            [hyperfiddle.ct.store :refer [pos]]
            [hyperfiddle.ct.either :as either]
            [hyperfiddle.ct.experiments.thunk :refer [force-thunk]]
            [dustingetz.data :as cd]))

(def ^:dynamic *limit* "Bound to a node's :hyperfiddle.hfql2/limit while it runs." nil)
(def ^:dynamic *default* "Bound to a node's :hyperfiddle.hfql2/default while it runs." nil)
(def ^:dynamic *collection-at-point* "Either of the collection a selected row belongs to." nil)
(def ^:dynamic *value-at-point* "Either of the value at the selected point." nil)

(defn hfql*
  "Compile an AST (see hyperfiddle.hfql2.analyzer/analyze) into an HFQLT."
  [ast]
  ;; Every compiled point comes from here, including the rebuilt points made by
  ;; augment-with-suggestions! and wrap-traversal-in-pull.
  (i/unfoldT i/hfql-coalgebra ast))

(defmacro hfql
  "Compile a query form, e.g. (hfql {(all-ns) {* [ns-name ns-publics]}}), resolving its
  symbols in the caller's namespace."
  [form]
  `(hfql* (ana/hfql ~form)))

(def hfql? i/hfql?)
(def seed "Set the environment of an HFQLT: (seed {'% value} T)." i/seed)
(def pull "Reshape an HFQLT into its pulled form; (nav* (pull T)) is plain data." i/pull)
;; nav* is private in the interpreter. Dereferencing its var captures the function value at load
;; time, so a later redefinition of i/nav* is not seen through this name.
(def nav* "The value computed at point (an Either, or the data of a pulled tree)." @#'i/nav*)
(def symbolic-edge i/symbolic-edge)
(def nth-child i/nth-child)
(def child i/child)
(def children i/children)

;; An HFQLT's metadata is its AST node, and any other value is treated as already being a node, so
;; the predicates below accept either one.
(defn- ast-of [point] (if (hfql? point) (meta point) point))

;; The seeded environment is the position of the Store that the CofreeT runs in.
(defn scope "The environment a point was seeded with." [point] (pos (runCofreeT point)))

;; This replaces the whole environment with (apply f scope args) and re-seeds it; for example,
;; (update-scope p assoc '% 1).
(defn update-scope [point f & args] (seed (apply f (scope point) args) point))

(defn value-at-point
  "Either of the value the point reads (`%` in its scope); Left when unbound."
  [point]
  ;; A nil point gives nil, not a Left.
  (when point
    ;; find tells a key bound to nil apart from an absent key, so % bound to nil gives Right nil
    ;; rather than a Left.
    (let [[found %] (find (scope point) '%)]
      (if found
        ;; A forced value that is already an Either is returned as it is, and any other value is
        ;; wrapped in Right.
        (let [v (force-thunk %)] (if (either/either? v) v (either/right v)))
        (either/left (ex-info "No value at point: `%` is unbound." {}))))))

(defn next-steps "Children of a point (runs the IO needed to know them)." [point] (unwrap point))
(defn static-next-steps "Children known from the query alone, without IO." [point] (::i/static-children (meta point)))
(defn parent [point] (when point (::parent (meta point))))
(defn set-parent [point parent] (vary-meta point assoc ::parent parent))
(defn id [point] (ast/node-id (ast-of point)))
(defn node-type [point] (some-> (ast-of point) ast/node-type))
(defn pull? [point] (= ::ast/pull (node-type point)))
(defn traversal? [point] (= ::ast/traversal (node-type point)))
(defn star-traversal? [point] (boolean (some-> (ast-of point) ast/star-traversal?)))
(defn multiplicity-many? [point] (boolean (some-> (ast-of point) ast/multiplicity-many?)))
(defn traversal-only-recursion? [point] (boolean (i/traversal-only-recursion? (ast-of point))))

(defn symbolic-edge-computed
  "The edge with runtime arguments substituted, e.g. (range 3)."
  [point]
  (i/symbolic-edge point ::i/point-free false))

(defn display-edge "An edge form as shown to users: quoted keys are unquoted." [edge] (ana/unquote* edge))

(defn identifiable? [x]
  ;; The protocol can also be met through metadata: a value counts as identifiable when its
  ;; metadata holds an implementation under the method's fully qualified symbol.
  (boolean (or (satisfies? hfqlp/Identifiable x)
             (contains? (meta x) `hfqlp/-identify))))

(defn identify "Symbolic identity of `x`, or nil." [x] (when (identifiable? x) (hfqlp/-identify x)))

(defn hfql-resolve*
  "Resolve a symbolic identity form back into its object. Returns an Either."
  [form]
  ;; Any Throwable raised during resolution becomes a Left instead of propagating.
  (try (either/right (hfqlp/-hfql-resolve form))
       (catch Throwable e (either/left e))))

;; A Right is unwrapped and a Left is thrown. A non-Throwable payload is wrapped in an ex-info made
;; from its string.
(defn- from-either [e] (either/either #(throw (if (instance? Throwable %) % (ex-info (str %) {}))) identity e))

;; This reads the dynamic var at call time, so it works only inside a binding. With a Right of [:a
;; :b], (nth 1) is :b, and an n out of range throws.
(defn nth "The nth element of *collection-at-point*." [n] (clojure.core/nth (cd/to-seq (from-either *collection-at-point*)) n))
(defn current-point "The value of *value-at-point*." [] (from-either *value-at-point*))
;; These register resolution for the symbolic forms built from this namespace's nth and
;; current-point, so identities written with them resolve against the current bindings.
(defmethod hfqlp/-hfql-resolve `nth [[_ n]] (nth n))
(defmethod hfqlp/-hfql-resolve `current-point [_] (current-point))

(defn find-cell-by-symbolic-column
  "The child of `row` whose symbolic edge is `column`, or nil."
  [column row]
  ;; This calls next-steps, so it runs the row's IO, and the first child whose edge matches wins.
  (first (filter #(= column (symbolic-edge %)) (next-steps row))))

(defn augment-with-suggestions!
  "`row` re-built with `*` added to its pull, so every key of its value becomes a cell."
  [row]
  (let [node (meta row)]
    ;; Only a pull without a star child is rebuilt. The star is analyzed with an empty environment
    ;; and appended to the node's children.
    (if (and (pull? row) (not-any? ast/star? (unwrap node)))
      (-> (hfql* (update node :subForest #(conj (vec %) (ana/analyze {} '*))))
        ;; hfql* yields a fresh point with no scope and no parent, so the old row's scope and
        ;; parent are put back.
        (->> (seed (scope row)))
        (set-parent (parent row)))
      row)))

(defn wrap-traversal-in-pull
  "A traversal re-built as the only key of a pull, so it renders as a row."
  [point]
  ;; [::wrap id] keeps the wrapper's id distinct from the traversal's own id while still deriving
  ;; it from that id.
  (-> (hfql* (ast/node {::ast/type ::ast/pull ::ast/form [(ast/form (meta point))]
                        ::ast/id [::wrap (id point)] ::ast/partial? true}
               [(meta point)]))
    (->> (seed (scope point)))
    (set-parent (parent point))))

(defn- call-edge [point]
  ;; For a traversal, the call lives in its edge, and any other node is taken as the call itself.
  (let [node (ast-of point)]
    (if (ast/traversal? node) (ast/edge node) node)))

(defn form-parameters
  "Parameters of a query's entry call, as [{:name sym :free? bool}]; free ones come from the seed."
  [point]
  (let [edge (call-edge point)
        free (set (filter symbol? (ast/parameters edge)))]
    ;; This is nil unless the edge is a call. Only symbol parameters are listed, so for (f a 1) the
    ;; literal 1 is skipped, and :free? also needs the edge to be partial.
    (when (= ::ast/call (ast/node-type edge))
      (for [p (ast/parameters edge) :when (symbol? p)]
        {:name p :free? (and (contains? free p) (ast/partial? edge))}))))

(defn form-defaults
  "{param default} from the entry node's :hyperfiddle.hfql2/form-defaults fn, or nil."
  [point]
  (let [edge (call-edge point)]
    ;; The function is looked up first on the edge and then on the entry node. It receives a map
    ;; from every symbol parameter to nil, such as {a nil b nil}, and its result is returned as it
    ;; is.
    (when-let [f (or (::form-defaults (extract edge)) (::form-defaults (extract (ast-of point))))]
      (f (zipmap (filter symbol? (ast/parameters edge)) (repeat nil))))))
