;; Turns interpreter query trees into FormT trees and back. A FormT wraps a FreeT over Identity
;; whose layer is either a PureF leaf or a FreeF branch, and it exposes its AST map as Clojure
;; metadata. form-fields, form-child and field-value read that layer, while set-field and
;; reconstruct build new trees and leave the old ones intact. editable stores each source query
;; node under ::origin in the metadata, and to-query hands that node to navigable, which rebuilds
;; the query around the original Store positions. Children are built with lazy map at every level,
;; so only the levels that are read get computed.
(ns ^{:doc "Query/Form duality \u2014 the \u039e (Xi) module action for HFQL.

   This namespace is the authoritative home for the CofreeT \u2194 FreeT duality
   in HFQL. A QueryT (CofreeT, read-only navigable query) can be dualized into
   a FormT (FreeT, editable form template), and collected back after edits.

   QueryT = CofreeT f (Store scope) a \u2014 every node has a value AND children.
   FormT  = FreeT f Identity a        \u2014 every node is a value OR has children.

   For finite, mult-1 query trees this duality is an isomorphism: the greatest
   and least fixpoints coincide. Infinite depth (e.g. {inc ...}) is handled
   lazily \u2014 children are materialized on demand via lazy seqs.

   \u2500\u2500 Finiteness constraints \u2500\u2500
   - `editable` uses lazy recursion (`map`, not `mapv`). Each `form-fields`
     call materializes one level. Infinite depth never fully realizes.
   - Infinite WIDTH (infinitely many children at one node) is Representable
     mathematically but not feasibly tabulatable for rendering. HFQL queries
     have finite branching (AST-determined), so this is not an issue.
   - Parameter forms (from `parameters`) are always finite and flat (depth 1).

   \u2500\u2500 API \u2500\u2500
   editable    :: QueryT \u2192 FormT       \u2014 dualize query into editable form
   navigable   :: QueryT \u2192 FormT \u2192 QueryT \u2014 collect form back into query
   form-fields :: FormT \u2192 [FormT]      \u2014 children of a FormT branch
   field-value :: FormT \u2192 value        \u2014 value at a FormT leaf
   form-child  :: edge \u2192 AffineTraversal FormT FormT \u2014 focus by symbolic edge
   reconstruct :: FormT \u2192 {edge\u2192val} \u2192 FormT \u2014 rebuild from shape + flat edits

   See also: hyperfiddle.ct.zap (generic dualize/collect),
             hyperfiddle.ct.free (FreeT types),
             hyperfiddle.ct.pairing (Store\u2194State/Identity pairing)."}
  hyperfiddle.hfql2.forms
  (:require [hyperfiddle.ct.functor :refer [Functor fmap]]
            [hyperfiddle.ct.comonad :refer [extract]]
            [hyperfiddle.ct.cofree :refer [unwrap runCofreeT ->CofreeT ->CofreeF headF tailF]]
            [hyperfiddle.ct.free :as free :refer [pure-f? free-f? runFreeT ->FreeT ->PureF ->FreeF]]
            [hyperfiddle.ct.identity :refer [->Identity runIdentity]]
            [hyperfiddle.ct.store :as ct-store :refer [store pos]]
            [hyperfiddle.ct.pairing :refer [pair]]
            [hyperfiddle.ct.zap :as zap]
            [hyperfiddle.ct.optics :as optics]
            [hyperfiddle.ct.either :as either]
            [hyperfiddle.ct.maybe :as maybe]
            [hyperfiddle.ct.experiments.thunk :as thunks :refer [thunk thunk? force-thunk]]
            [hyperfiddle.hfql2.ast :as ast]
            [hyperfiddle.rcf :refer [tests]])
  (:import hyperfiddle.ct.free.FreeT
           hyperfiddle.ct.identity.Identity
           hyperfiddle.ct.store.Store))

;; ── FormT: the FreeT carrier ────────────────────────────────────────────────

(declare formt-equals formt-hash)

;; A form node. ast is the node's metadata map, including ::origin when editable built it, and
;; freeT is its single FreeT layer.
(deftype FormT [ast freeT]
  optics/Field1
  ;; Lens over the AST. The setter returns a new FormT that shares the same freeT.
  (_field1 [_] (optics/lens
                  (fn [^FormT f] (.ast f))
                  (fn [^FormT f new-ast] (FormT. new-ast (.freeT f)))))

  free/IFreeT
  ;; Running a FormT as a FreeT delegates to its wrapped freeT, so code that peels layers sees the
  ;; same Identity layer either way.
  (-runFreeT [_] (runFreeT freeT))

  optics/Field2
  ;; Lens over the FreeT. The setter keeps the existing AST.
  (_field2 [_] (optics/lens
                  (fn [^FormT f] (.freeT f))
                  (fn [^FormT f new-ft] (FormT. (.ast f) new-ft))))

  clojure.lang.IObj
  ;; with-meta replaces the whole AST with m, so vary-meta on a FormT edits its AST and ::origin.
  (withMeta [_ m] (FormT. m freeT))

  clojure.lang.IMeta
  (meta [_] ast)

  Functor
  ;; Mapping rebuilds only the FreeT and keeps the top-level AST as it was.
  (-fmap [_ f] (FormT. ast (fmap f freeT)))

  Object
  ;; Peels one layer for a summary. Counting children realizes that level's lazy child seq.
  (toString [_] (let [ff (runIdentity (runFreeT freeT))
                       m (if (pure-f? ff)
                           {:leaf true :value (.a ^hyperfiddle.ct.free.PureF ff)}
                           {:leaf false :children (count (.fb ^hyperfiddle.ct.free.FreeF ff))})]
                   (str "#hfql/Form " m)))
  ;; Hashing and equality go to functions defined below the type, which the earlier declare makes
  ;; available.
  (hashCode [this] (formt-hash this))
  (equals [this other] (formt-equals this other)))

;; The REPL and pr print the #hfql/Form summary instead of the default deftype form.
(defmethod print-method FormT [v ^java.io.Writer w]
  (.write w (.toString ^Object v)))

(defn form? [obj] (instance? FormT obj))

;; Equality compares both the AST, including any ::origin query, and the FreeT by value, so two
;; forms with the same shape but different metadata are unequal.
(defn- formt-equals [^FormT this ^FormT other]
  (or (identical? this other)
      (and (instance? FormT this)
           (instance? FormT other)
           (= (.ast this) (.ast other))
           (= (.freeT this) (.freeT other)))))

;; Computed as 31*hash(ast)+hash(freeT) with wrapping int arithmetic, so overflow wraps instead of
;; throwing. It uses the same two fields that equality compares.
(defn- formt-hash [^FormT f]
  (unchecked-add-int
    (unchecked-multiply-int 31 (int (hash (.ast f))))
    (int (hash (.freeT f)))))

;; ── Symbolic edge from AST metadata ────────────────────────────────────────

(defn- symbolic-edge-static
  "Read the symbolic edge from an AST node without Store access.
   WHY static: FormT has no Store — edges come from the AST directly.
   Mirrors interpreter.cljc's symbolic-edge-static."
  [ast-node]
  ;; Traversal nodes keep their edge in a separate edge sub-node, and every other node type carries
  ;; the edge itself.
  (let [edge-bearing (case (ast/node-type ast-node)
                       :hyperfiddle.hfql2.ast/traversal (ast/edge ast-node)
                       ast-node)]
    (ast/symbolic-edge edge-bearing)))

(defn symbolic-edge
  "Read the symbolic edge from a FormT node's AST metadata."
  [^FormT formT]
  ;; A form with no AST map yields nil instead of reading an edge.
  (when-let [ast (meta formT)]
    (symbolic-edge-static ast)))

;; ── form-fields: inspect a FormT's children ────────────────────────────────

(defn form-fields
  "form-fields :: FormT → [FormT]
   Extract children from a FormT branch. Each child is wrapped in FormT
   with its own AST metadata. Returns [] for PureF leaves.
   WHY FormT wrapping: parallel to QueryT's unwrap returning [QueryT].
   Every level is a FormT, so form-child and field-value work recursively."
  [^FormT formT]
  ;; Peels the Identity layer to reach the PureF or FreeF.
  (let [ff (runIdentity (runFreeT (.freeT formT)))]
    (if (free-f? ff)
      ;; Each child's metadata becomes its FormT AST. Builders therefore attach the AST to child
      ;; FreeT values, as the form-child setter does with with-meta.
      (map (fn [child-freeT]
             (->FormT (meta child-freeT) child-freeT))
        (.fb ^hyperfiddle.ct.free.FreeF ff))
      [])))

;; ── field-value: extract the plain value from a FormT leaf ────────────────

(defn field-value
  "field-value :: FormT → value  |  Optic → FormT → value
   Extract the plain value from a FormT leaf. Handles three cases:
   1. Thunked Either (from editable): force-thunk → either → value
   2. Bare Either (Right/Left): either → value
   3. Bare value (from reconstruct or user-constructed FormT): returned as-is
   Returns nil for Left/error or branch nodes.
   2-arg: focus via optic first, then extract value from the focused child."
  ([optic ^FormT formT]
   ;; A miss previews as an empty Maybe, which from-maybe turns into nil, so a missing field reads
   ;; as nil.
   (when-let [child (maybe/from-maybe nil (optics/preview optic formT))]
     (field-value child)))
  ([^FormT formT]
   (let [ff (runIdentity (runFreeT (.freeT formT)))]
     (if (pure-f? ff)
       (let [raw (.a ^hyperfiddle.ct.free.PureF ff)
             forced (force-thunk raw)]
         (if (either/either? forced)
           ;; Right 42 yields 42, and any Left yields nil through constantly nil.
           (either/either (constantly nil) identity forced)
           forced))
       nil))))

;; ── form-child: scoped optic for FormT trees ───────────────────────────────

(defn form-child
  "form-child :: edge → AffineTraversal FormT FormT FormT FormT
   Focus on the child FormT whose symbolic edge matches `edge`.
   Getter: first child with matching edge, or miss.
   Setter: replace child at matched position, preserving metadata."
  [edge]
  (optics/affine
    ;; Getter
    (fn [^FormT formT]
      ;; The first child whose edge equals edge wins, so duplicate edges at one level always
      ;; resolve to the earliest one.
      (if-let [[i child] (first (keep-indexed
                                  (fn [i child]
                                    (when (= edge (symbolic-edge child))
                                      [i child]))
                                  (form-fields formT)))]
        ;; A hit is Right, and a miss is Left carrying the unchanged parent.
        (either/right child)
        (either/left formT)))
    ;; Setter — receives (formT, new-child), replaces child at matched position
    (fn [^FormT formT ^FormT new-child]
      ;; The search runs over the raw child FreeT values, wrapping each one only to reuse
      ;; symbolic-edge. Its first-match rule matches the getter's, so both pick the same position.
      (let [ff (runIdentity (runFreeT (.freeT formT)))
            children (.fb ^hyperfiddle.ct.free.FreeF ff)
            idx (first (keep-indexed
                         (fn [i child-freeT]
                           (let [child-formT (->FormT (meta child-freeT) child-freeT)]
                             (when (= edge (symbolic-edge child-formT)) i)))
                         children))]
        ;; When no child matches, the parent is returned unchanged.
        (if idx
          ;; The new child's AST rides on its FreeT as metadata so form-fields can restore it
          ;; later. vec realizes the lazy children before assoc.
          (let [new-ft (with-meta (.freeT new-child) (.ast new-child))
                new-children (assoc (vec children) idx new-ft)]
            ;; The rebuilt branch keeps the parent's AST, including ::origin.
            (->FormT (meta formT)
              (->FreeT (->Identity (->FreeF new-children)) Identity nil)))
          formT)))))

;; ── editable: dualize QueryT → FormT ───────────────────────────────────────

(defn editable
  "editable :: QueryT → FormT
   Dualize a query into an editable form. Each QueryT node becomes a FormT node:
   leaves → PureF (with the query's thunked Either value), branches → FreeF.
   AST metadata propagated at every level.
   WHY ::origin: each FormT level stashes a ref to its originating QueryT node.
   This lets `to-query` collect back without the caller passing the original —
   the shape witness is embedded. No extra GC pressure vs the 2-arg API where
   the caller already holds both trees.
   WHY lazy (map not mapv): children are materialized on demand. Infinite-depth
   queries (e.g. {inc ...}) won't diverge — only the levels the form renders
   are realized. Safe for REPL exploration without deep scientific knowledge."
  [queryT]
  ;; Extracting the Store yields the CofreeF layer at the current position.
  (let [cf (extract (runCofreeT queryT))
        a (headF cf)   ;; thunked Either from the interpreter
        cs (tailF cf)] ;; child QueryT nodes
    ;; Only childless nodes become leaves. A branch's own head value is not carried into the form.
    (if (empty? cs)
      ;; Scalar: PureF leaf carrying the thunked Either
      (->FormT (assoc (meta queryT) ::origin queryT) (->FreeT (->Identity (->PureF a)) Identity nil))
      ;; Branch: FreeF wrapping lazily-collected child FormT nodes
      (let [ast (assoc (meta queryT) ::origin queryT)]
        ;; The children are FormT values rather than bare FreeT values. form-fields reads their AST
        ;; through meta, which FormT implements.
        (->FormT ast (->FreeT (->Identity (->FreeF (map editable cs))) Identity nil))))))

;; ── navigable: collect FormT → QueryT ──────────────────────────────────────

(defn navigable
  "navigable :: QueryT → FormT → QueryT
   Collect an edited form back into a navigable query. The original QueryT
   is the shape witness — its Store positions and branch annotations are
   preserved. Leaf values come from the FormT's PureF.
   WHY lazy (map not mapv): same as editable — lazy child collection."
  [original-queryT ^FormT formT]
  ;; The original query's Store supplies positions and branch head values.
  (let [original-inner (runCofreeT original-queryT)
        ff (pair (fn [_cf ff] ff)
             original-inner
             (runFreeT (.freeT formT)))]
    (if (pure-f? ff)
      ;; Leaf: extract value from PureF, wrap in thunked Either via interpreter convention
      (let [raw-val (.a ^hyperfiddle.ct.free.PureF ff)
            wrapped (if (thunk? raw-val)
                      raw-val
                      ;; A bare value, for example 42 from set-field, becomes a hard thunk of Right
                      ;; 42, which matches editable's leaves. Untouched thunks pass through
                      ;; unchanged.
                      (thunks/thunk* ::thunks/hard (fn [] (either/right raw-val))))]
        ;; The second field of original-queryT is replaced, and the rest of the query node is kept.
        (optics/over (optics/_field2 original-queryT)
          (constantly (->CofreeT
                        ;; The new Store always yields the leaf value with no children and is
                        ;; positioned where the original was.
                        (store (constantly (->CofreeF wrapped []))
                               (pos original-inner))))
          original-queryT))
      ;; Branch: collect children lazily
      (let [original-children (unwrap original-queryT)
            form-children (.fb ^hyperfiddle.ct.free.FreeF ff)
            collected-kids (map (fn [orig-kid-queryT form-kid-freeT]
                                  (navigable orig-kid-queryT
                                    ;; The FormT is rebuilt from the child's metadata, in the same
                                    ;; way form-fields does it.
                                    (->FormT (meta form-kid-freeT) form-kid-freeT)))
                             original-children form-children)]
        (optics/over (optics/_field2 original-queryT)
          (constantly (->CofreeT
                        ;; Peeking the original Store at s keeps the interpreter's head value for
                        ;; this branch, so only the children reflect edits.
                        (store (fn [s]
                                 (let [orig-cofreeF (ct-store/peek s original-inner)]
                                   (->CofreeF (headF orig-cofreeF) collected-kids)))
                               (pos original-inner))))
          original-queryT)))))

;; ── reconstruct: FormT + flat edits → FormT ────────────────────────────────

(defn reconstruct
  "reconstruct :: FormT → {edge→val} → FormT
   Rebuild a FormT from its original shape + a flat map of edited values.
   At each PureF leaf, substitutes the value from `values` (keyed by symbolic
   edge). Preserves AST metadata at every node.
   WHY depth-1 only: edge keys are sufficient for flat forms. Depth > 1 would
   need path-keyed values (e.g. [:address :city] → val). This is the trigger
   for upgrading to per-leaf atoms (forms6 → forms7)."
  [^FormT original-formT values]
  (let [ff (runIdentity (runFreeT (.freeT original-formT)))]
    (if (pure-f? ff)
      ;; Leaf: substitute value if edited, preserve if not
      (let [edge (symbolic-edge original-formT)
            new-val (get values edge (.a ^hyperfiddle.ct.free.PureF ff))]
        (->FormT (meta original-formT)
          (->FreeT (->Identity (->PureF new-val)) Identity nil)))
      ;; Branch: recurse into children
      (let [children (.fb ^hyperfiddle.ct.free.FreeF ff)
            new-children (map (fn [child-freeT]
                                ;; Children are rewrapped with their metadata as AST so the leaf
                                ;; edge lookup works at every depth.
                                (let [child-formT (->FormT (meta child-freeT) child-freeT)]
                                  (reconstruct child-formT values)))
                           children)]
        ;; Metadata is copied at every node, so ::origin survives and to-query still works on the
        ;; result.
        (->FormT (meta original-formT)
          (->FreeT (->Identity (->FreeF new-children)) Identity nil))))))

;; ── set-field: smart setter for bare values ─────────────────────────────────

(defn set-field
  "set-field :: Optic → FormT → value → FormT
   Set a bare value at the optic's focus, wrapping it in PureF + FormT.
   WHY smart setter: optics/set expects a FormT, but users think in bare values.
   set-field reads the existing child's AST metadata to construct the right FormT.
   O(1) — no IO, no tree traversal beyond the focused child.
   (set-field (form-child :age) my-form 42)"
  [optic ^FormT formT value]
  ;; The focused child's AST supplies the new leaf's metadata, so its edge stays findable.
  (let [existing (maybe/from-just (optics/preview optic formT))
        new-child (->FormT (meta existing)
                    (->FreeT (->Identity (->PureF value)) Identity nil))]
    ;; optics/set hands the setter the new child. With form-child, that setter reattaches the AST
    ;; at the matched index.
    (optics/set optic new-child formT)))

;; ── to-query: smart collector reading ::origin from FormT metadata ─────────

(defn to-query
  "to-query :: FormT → QueryT
   Collect an edited form back into a navigable query. Reads the originating
   QueryT from the FormT's ::origin metadata (stashed by `editable`).
   WHY 1-arg: the shape witness is embedded — no need for the caller to
   thread the original QueryT alongside the FormT.
   (to-query (set-field (form-child :age) (editable q) 42)) ; → QueryT"
  [^FormT formT]
  ;; editable stores ::origin on every node, so a subtree obtained through form-fields or
  ;; form-child also collects back to its own query node.
  (if-let [origin (::origin (meta formT))]
    (navigable origin formT)
    (throw (ex-info "to-query: FormT has no ::origin — was it created by editable?" {}))))
