;; Turns an HFQL query into an editable Electric form and back into a query. `parameters` builds a
;; query with one leaf per free parameter, seeded with defaults that committed scope values
;; override. `Form` dualizes the query into a form tree via `e/Offload`, renders one `Field` per
;; form child, and on submit yields a thunk that rebuilds a query from the merged form tree.
;; `HfqlForm` is a flat variant driven by plain `{:edge :value}` maps. Field values are read on the
;; server and edited by client inputs.
(ns ^{:doc "Electric form rendering from HFQL — the Query/Form duality (Ξ) in the UI.

   Form :: QueryT → [Token, structural-QueryT]

   Form takes a QueryT, dualizes to FormT internally, renders an editable form
   where each field corresponds to a FormT child, and collects back to a
   structural QueryT on submit. The Free/Cofree duality is entirely internal —
   the caller sees QueryT in, QueryT out.

   Field reads edge and value directly from FormT nodes (no extraction).

   Decoupled from the navigator: no knowledge of *arg, SetArg!, sessionStorage."}
  hyperfiddle.navigator6.electric-forms
  (:require [hyperfiddle.electric3 :as e]
            [hyperfiddle.electric-dom3 :as dom]
            [hyperfiddle.electric-forms5 :as forms :refer [Form! Input! SubmitButton! DiscardButton!]]
            [hyperfiddle.ui.codemirror-forms5 :refer [EdnInput!]]
            [hyperfiddle.navigator6.forms6 :as forms6]
            [hyperfiddle.hfql2 :as hfql]
            [hyperfiddle.hfql2.analyzer :as ana]
            [hyperfiddle.hfql2.forms :as hfql-forms]
            [hyperfiddle.ct.either :as either]))

;; --- Parameter Introspection ---

(defn parameters
  "Synthesize a pull-like QueryT from a partial call's parameters.
      Returns a QueryT equivalent to (seed {'% defaults-map} (-hfql [:p1 :p2 ...])).
      Each child is a leaf whose value is the parameter's default.
      This is the Cofree side of Ξ — call editable to get the Form (Free) side.
      WHY read scope: the input hfqlt's scope may contain committed arg values
      (from sessionStorage via seed-step-with-args). These override static defaults
      so the form initializes to the user's last-submitted values, not the query's
      hard-coded defaults."
  [hfqlt]
  ;; Only parameters marked `:free?` become fields, and each name is keywordized, so a parameter
  ;; named `x` becomes the pull key `:x`.
  (let [params (hfql/form-parameters hfqlt)
        defaults (or (hfql/form-defaults hfqlt) {})
        free-params (filter :free? params)
        pull-keys (mapv (comp keyword :name) free-params)
        scope (hfql/scope hfqlt)
        scope-vals (into {}
                     ;; A scope value counts only if it is an Either and not a Left; nil, false,
                     ;; non-Either and Left values fall back to the static default.
                     (keep (fn [p]
                             (let [{:keys [name]} p]
                               (when-let [v (get scope name)]
                                 (when (either/either? v)
                                   (when-not (either/left? v)
                                     [(keyword name) (either/from-right nil v)]))))))
                     free-params)
        defaults-map (merge
                       ;; Scope values are merged last, so they win. For example, default `x` 1
                       ;; with scope `x` = Right 5 gives `{:x 5}`, and a parameter with no default
                       ;; maps to nil.
                       (into {} (map (fn [p]
                                       (let [{:keys [name]} p]
                                         [(keyword name) (get defaults name)])))
                         free-params)
                       scope-vals)
        hfqlt-raw (hfql/hfql* (ana/analyze {} pull-keys))]
    ;; Seeding binds `'%` to the defaults map, so each pulled leaf reads its initial value from it.
    (hfql/seed {'% defaults-map} hfqlt-raw)))

;; --- Field Renderer ---

(defn- parse-edn [s]
  ;; On a failed read this throws `ex-info` carrying the raw `:input`, so the input's `Parse`
  ;; reports the error with its message.
  (try (clojure.edn/read-string s)
    (catch #?(:cljs :default :clj Throwable) e
      (throw (ex-info
               (str "Invalid EDN: " (ex-message e))
               {:input s})))))

(e/defn HfqlForm
  "DEPRECATED — use Form instead.
   Simple form from field descriptors. [{:edge :name :value \"Alice\"} ...] → [token edits-map]."
  [fields]
  (e/client
    ;; Edges key the initial map, so a duplicate edge keeps the last value.
    (let [initial (into {} (map (fn [{:keys [edge value]}] [edge value])) fields)]
      (dom/form
        (forms/Form!* initial
          (e/fn [edits]
            (e/amb
              (dom/dl
                (e/for [{:keys [edge]} (e/diff-by :edge fields)]
                  ;; A fresh uuid per row ties each label's `for` to its input's `id`.
                  (let [input-id (random-uuid)]
                    (dom/dt (dom/label (dom/props {:for input-id})
                              (dom/text (str (name edge)))))
                    (dom/dd
                      (Input! edge (get edits edge) :id input-id :type "text")))))
              (SubmitButton! :label "Submit")
              (DiscardButton! :label "Discard")))
          {:Parse (e/fn [edits _] edits)
           :type :command})))))

(e/defn Field
  "Render a single FormT leaf as an editable input.
   Reads edge and value directly from the FormT node via hfql2.forms API.
   WHY field-value: the authoritative value comes from the FormT's PureF,
   which carries the thunked Either from editable. EdnInput! manages
   optimistic display state independently (forms5 token lifecycle)."
  [fieldT]
  ;; Edge and value are computed on the server from the form node, and only those two values reach
  ;; the client input.
  (let [edge  (e/server (hfql-forms/symbolic-edge fieldT))
        value (e/server (hfql-forms/field-value fieldT))
        input-id (random-uuid)]
    (dom/dt (dom/label (dom/props {:for input-id})
              (dom/text (str (name edge)))))
    (dom/dd
      ;; `Parse` and `Unparse` round-trip through EDN text, so a value such as `:a` shows as `":a"`
      ;; and invalid text raises through `parse-edn`.
      (EdnInput! edge value
        :id input-id
        :required true
        :placeholder (str "EDN value for " (name edge))
        :Parse (e/fn [s] (parse-edn s))
        :Unparse (e/fn [v] (pr-str v))))))

;; --- Form: QueryT → [Token, structural-QueryT] ---

(e/defn Form
  "Ξ module action: QueryT → [token (e/fn [] structural-QueryT)].
   Dualizes internally, renders form via Field, collects on submit.
   The caller applies their algebra (pull, tx synthesis) over the result."
  [queryT]
  ;; `fields` depends on `formT`, so both are recomputed whenever `queryT` changes.
  (let [formT  (e/server (e/Offload #(hfql-forms/editable queryT)))
        fields (e/server (e/Offload #(hfql-forms/form-fields formT)))]
    (dom/div (dom/props {:class "parameter-form"})
      ;; This rebinding makes `Form!*` merge edits with the FreeT merge from `forms6` instead of
      ;; the default merge.
      (binding [forms/MergeEdits forms6/FreeT-MergeEdits]
        (dom/form
          (forms/Form!* (e/fn [] formT)
            (e/fn [_]
              (e/amb
                (dom/dl
                  ;; Rows are keyed by index, with the count taken on the server, so each row
                  ;; fetches its own field node by `nth`.
                  (e/for [field-idx (e/diff-by identity (range (e/server (count fields))))]
                    (Field (e/server (nth fields field-idx)))))
                (SubmitButton! :label "Run")))
            {:Parse (e/fn [Merged-formT _]
                      ;; `Parse` returns a thunk, so `navigable` runs on the server only when the
                      ;; caller invokes it with the merged form tree.
                      (e/fn []
                        (e/server (hfql-forms/navigable queryT (Merged-formT)))))
             :type :command}))))))
