;; Stand-in for hyperfiddle.electric-forms5, the reactive UI framework's form library. Commands go
;; up as return values: an entry is [token command], several entries an e/amb table. A form takes a
;; submission from the browser message's :form map (its hidden "hf-form" field names the form),
;; parses each Input!, and returns [token ((:Parse opts) merged-value nil)]; an Interpreter runs the
;; effect named by the command's head and calls the token with its outcome.
(ns hyperfiddle.electric-forms5
  (:require [hyperfiddle.electric3 :as e]
            [hyperfiddle.electric-dom3 :as dom]))

(def ^:dynamic MergeEdits "fn of the form's initial value and {edge parsed-value}" (fn [initial edits] (merge initial edits)))

(def ^:dynamic ^:private *form* nil)

(defn- field-name [edge] (if (keyword? edge) (subs (str edge) 1) (str edge)))

(defn- entry? [x] (and (vector? x) (= 2 (count x)) (fn? (first x))))

(e/defn Form!*
  "Renders (Body initial) as a form; on its submission returns [token command]."
  [initial Body opts]
  (let [!state (atom {}) ; {:errors {field-name [message text]}} or {:error message}, for the next render
        id (str "f" (:forms (vswap! e/-render update :forms (fnil inc -1))))
        form (:form e/-message)
        submitted (when (and form (= id (get form "hf-form" "f0"))) form)
        edits (volatile! {})
        errors (volatile! {})]
    (dom/input (dom/props {:type "hidden" :name "hf-form" :value id}))
    (when-let [err (:error @!state)]
      (dom/div (dom/props {:class "hf-form-error"}) (dom/text err)))
    (binding [*form* {:submitted submitted :edits edits :errors errors :state @!state}]
      (Body initial))
    (when submitted
      (reset! !state {})
      (if (seq @errors)
        (do (reset! !state {:errors @errors}) nil)
        (let [token (fn ([] (reset! !state {})) ([err] (reset! !state {:error (str err)})))
              Parse (:Parse opts (fn [v _] v))]
          (try [token (Parse (MergeEdits initial @edits) nil)]
            (catch Exception ex (token (ex-message ex)) nil)))))))

(defn Form! [initial Fields & {:as opts}] (Form!* initial Fields opts))

(e/defn Input!
  "A text input for edge; other options are attributes. Parse reads its submitted text."
  [edge value & {:keys [Parse Unparse] :as attrs}]
  (let [nm (field-name edge)
        {:keys [submitted edits errors state]} *form*
        [err raw] (get-in state [:errors nm])]
    (dom/input (dom/props (merge {:type "text"} (dissoc attrs :Parse :Unparse)
                            {:name nm :value (if err raw ((or Unparse str) value))})))
    (when err (dom/span (dom/props {:class "hf-field-error"}) (dom/text err)))
    (when (and submitted (or (contains? submitted edge) (contains? submitted nm)))
      (let [text (get submitted edge (get submitted nm))]
        (try (vswap! edits assoc edge ((or Parse identity) text))
          (catch Exception ex (vswap! errors assoc nm [(ex-message ex) text])))))
    nil))

(defn SubmitButton! [& {:keys [label]}]
  (dom/button (dom/props {:type "submit"}) (dom/text label))
  nil)

(defn DiscardButton! [& {:keys [label]}]
  (dom/button (dom/props {:type "reset"}) (dom/text label))
  nil)

(defn Parse
  "Applies F to the command of each entry."
  [F entries]
  (apply e/amb (for [[t c :as x] (e/-items entries) :when (entry? x)] [t (F c)])))

(defn Interpreter
  "Runs the effect named by each entry's command head; returns the entries it has no effect for."
  [effects entries]
  (apply e/amb
    (reduce (fn [out [t c :as x]]
              (if-let [eff (and (sequential? c) (get effects (first c)))]
                (let [r (apply eff (rest c))] (if (= ::ok r) (t) (t r)) out)
                (conj out x)))
      [] (filter entry? (e/-items entries)))))
