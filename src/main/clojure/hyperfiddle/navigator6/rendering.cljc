;; Cell renderers the navigator exports: a value as text or as a link, and a function's name with
;; its arglists as a tooltip.
(ns hyperfiddle.navigator6.rendering
  "Cell renderers."
  (:require [hyperfiddle.electric3 :as e]
            [hyperfiddle.electric-dom3 :as dom]))

(e/defn FnTooltip
  "A function value: its name, with the var's arglists as title when known."
  [f]
  (let [v (when (var? f) f)
        title (some-> v meta :arglists pr-str)]
    (dom/span (dom/props {:class "fn" :title title})
      (dom/text (if v (str (symbol v)) (clojure.lang.Compiler/demunge (.getName (class f))))))))

(e/defn HrefCell
  "A cell: value as a link to href when href is given, else as text."
  [href value]
  (cond
    href (dom/a (dom/props {:href href}) (dom/text (pr-str value)))
    (or (fn? value) (and (var? value) (fn? @value))) (FnTooltip value)
    :else (dom/text (pr-str value))))
