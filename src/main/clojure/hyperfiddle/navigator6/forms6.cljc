;; Merging of submitted form edits into a FormT, for electric-forms5's MergeEdits.
(ns hyperfiddle.navigator6.forms6
  "FreeT edits for navigator forms."
  (:require [hyperfiddle.hfql2.forms :as hfql-forms]))

(defn FreeT-MergeEdits
  "Given a thunk of the initial FormT and {edge value}, a thunk of the FormT with each edit set."
  [InitialFormT edits]
  (fn []
    (reduce-kv (fn [formT edge v] (hfql-forms/set-field (hfql-forms/form-child edge) formT v))
      (InitialFormT) edits)))
