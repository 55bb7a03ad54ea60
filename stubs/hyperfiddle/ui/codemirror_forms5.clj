;; Stand-in for hyperfiddle.ui.codemirror-forms5, the reactive UI framework's code-editor form
;; inputs. EdnInput! is a plain text input (class "edn-input").
(ns hyperfiddle.ui.codemirror-forms5
  (:require [hyperfiddle.electric-forms5 :as forms]))

(defn EdnInput! [edge value & {:as opts}]
  (apply forms/Input! edge value (mapcat identity (assoc opts :class "edn-input"))))
