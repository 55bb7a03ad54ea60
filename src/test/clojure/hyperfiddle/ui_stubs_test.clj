;; The UI framework stand-ins (stubs/hyperfiddle/electric3 and friends) render first-commit
;; navigator code to HTML per browser message.
(ns hyperfiddle.ui-stubs-test
  (:require [clojure.test :refer [deftest is]]
            [hyperfiddle.electric3 :as e]
            [hyperfiddle.electric-dom3 :as dom]
            [hyperfiddle.electric-forms5 :as forms]
            [hyperfiddle.navigator6.arg :as arg]
            [hyperfiddle.navigator6.electric-forms :as ef]))

(e/defn Page [Body]
  (binding [dom/node (e/client js/document.body)]
    (dom/div (dom/props {:class "page"})
      (arg/with-local-arg :page
        (dom/p (dom/text "arg: " (pr-str arg/*arg)))
        (Body)))))

(deftest page-message-renders-nested-elements-and-text
  (let [session (e/boot-server {} Page (e/fn [] (dom/ul (dom/li (dom/text "a<b")))))]
    ;; The a<b text comes out escaped as a&lt;b.
    (is (= "<div class=\"page\"><p>arg: nil</p><ul><li>a&lt;b</li></ul></div>"
           (session "{:path \"/\"}")))))

(deftest form-message-reaches-set-arg-through-hfql-form
  (let [session (e/boot-server {} Page
                  (e/fn []
                    ;; Parse turns the form's edits into an SetArg! command.
                    (forms/Parse (e/fn [edits] [`arg/SetArg! edits])
                      (ef/HfqlForm [{:edge :name :value "Alice"}]))))]
    (is (re-find #"<p>arg: nil</p>.*value=\"Alice\"" (session "{:path \"/\"}")))
    ;; The message is first rendered with its form, which sets the arg; the returned second render
    ;; shows the arg, with its quotes escaped.
    (is (re-find #"<p>arg: \{:name &quot;Bob&quot;\}</p>"
                 (session (pr-str {:path "/" :form {"hf-form" "f0" "name" "Bob"}}))))))
