;; An HFQL AST node is a RoseTree whose label is an attribute map (keys in this namespace, plus
;; any option keys such as :hyperfiddle.hfql2/limit read from the query form's metadata). Nodes
;; are records, so the interpreter may assoc extra keys (parent links, scope) onto them.
(ns hyperfiddle.hfql2.ast
  "HFQL AST nodes and their accessors."
  (:require [hyperfiddle.ct.comonad :refer [extract]]
            [hyperfiddle.ct.cofree :refer [unwrap]]
            [hyperfiddle.ct.rose-tree :refer [rose-tree]]))

(defn node
  "Build an AST node from its attribute map and children."
  [attrs children]
  (rose-tree attrs (vec children)))

(defn- attr [k] (fn [node] (get (extract node) k)))

(def node-type "::pull ::traversal ::call ::symbol ::keyword ::star ::recur ..." (attr ::type))
(def edge "A traversal's edge node." (attr ::edge))
(def node-value "Runtime value: the fn of a callable node, the key of a getter node." (attr ::value))
(def node-id (attr ::id))
(def form "The query form this node was analyzed from." (attr ::form))
(def form-resolved "Qualified symbol (or keyword) naming a callable node's function." (attr ::form-resolved))
(def parameters "Parameter forms of a callable node, e.g. [%]." (attr ::parameters))
(def arguments "Compiled argument exprs (env -> value) of a call node." (attr ::arguments))
(def kind "::keyword-fn for (:kw x) calls." (attr ::kind))

(defn partial?
  "True if the node needs a value from the environment (% or a free parameter)."
  [node]
  (boolean (::partial? (extract node))))

(defn lexical-env [node] (or (::lexical-env (extract node)) {}))

(defn star? [node] (= ::star (node-type node)))
(defn traversal? [node] (= ::traversal (node-type node)))
(defn symbol-node? [node] (= ::symbol (node-type node)))
(defn recur-node? [node] (= ::recur (node-type node)))

(defn star-traversal?
  "A traversal over every element of the current value: {* continuation}."
  [node]
  (boolean (and (traversal? node) (star? (edge node)))))

(defn multiplicity-many?
  "A traversal yielding one child per element: {* x} itself, or {edge {* x}}."
  [node]
  (boolean (and (traversal? node)
             (or (star-traversal? node)
               (star-traversal? (first (unwrap node)))))))

(defn symbolic-edge
  "The form naming this node in pull results, e.g. :user/email or (all-ns)."
  [node]
  (form node))

(defn recursion-point?
  "A traversal whose continuation is `...`, or a node marked as one."
  [node]
  (boolean (or (::recursion-point? (extract node))
             (and (traversal? node) (some-> (first (unwrap node)) recur-node?)))))

(defn recursion-root? [node] (boolean (::recursion-root (extract node))))

(defn recursion-limit
  "Remaining recursion depth; `...` without a limit recurses lazily without end."
  [node]
  (or (::recursion-limit (extract node))
    (when (recur-node? node) ##Inf)))

(defn- assoc-label [node k v]
  ;; assoc on the record field keeps any extra keys (e.g. parent links)
  (assoc node :rootLabel (assoc (extract node) k v)))

(defn mark-recursion-root [node] (assoc-label node ::recursion-root true))
(defn mark-recursive-child [node] (assoc-label node ::recursive-child true))
