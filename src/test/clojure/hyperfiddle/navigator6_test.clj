;; The navigator pages as AgentMain serves them, one browser message at a time.
(ns hyperfiddle.navigator6-test
  (:require [clojure.test :refer [deftest is]]
            [hyperfiddle.electric3 :as e]
            [hyperfiddle.hfql2 :refer [hfql]]
            [hyperfiddle.navigator-agent-entrypoint :refer [AgentMain]]
            [hyperfiddle.router5 :as router]))

;; `all-ns is clojure.core/all-ns here
(def sitemap {`all-ns (hfql {(all-ns) {* [ns-name ns-publics]}})
              `range-of (hfql {(range %) [inc]})})

;; Each call starts a new session; tests that need state across messages, such as a submitted
;; argument, keep one session and call it repeatedly.
(defn- session [] (e/boot-server {} AgentMain {} sitemap nil))

;; Submits text as the % argument of the range-of page and returns the page as rendered after the
;; submit.
(defn- submit [s text] (s {:path (router/encode [`range-of]) :form {"hf-form" "f0" "%" text}}))

(deftest index-links-every-entry
  (let [html ((session) {:path "/"})]
    ;; The expected links show a route [sym] encoded as the symbol's namespace and name joined by
    ;; ~.
    (is (re-find #"<a href=\"/clojure.core~all-ns\">" html))
    (is (re-find #"<a href=\"/hyperfiddle.navigator6-test~range-of\">" html))))

(deftest all-ns-is-a-table-of-links-into-namespaces
  (let [s (session)
        html (s {:path (router/encode [`all-ns])})
        [_ href] (re-find #"<td><a href=\"([^\"]+)\">clojure.core</a>" html)]
    ;; Header cells follow the pull vector's order: ns-name first, then ns-publics.
    (is (re-find #"<th>ns-name</th><th>ns-publics</th>" html))
    (is (some? href))
    ;; The test namespace is loaded, so it gets a row too.
    (is (re-find #"<td><a href=\"[^\"]+\">hyperfiddle.navigator6-test</a>" html))
    ;; the link selects the cell; its value shows as text
    (is (re-find #"<h1>clojure.core/all-ns</h1>clojure.core</div>" (s {:path href})))))

(deftest partial-query-shows-a-form-then-the-submitted-result
  (let [s (session)]
    ;; With no argument yet, the partial query (range %) shows a form for % and no result table.
    (is (re-find #"<form>.*name=\"%\"" (s {:path (router/encode [`range-of])})))
    (is (not (re-find #"<table>" (s {:path (router/encode [`range-of])}))))
    ;; Submitting 3 runs (range 3), giving 0 1 2, and pulls inc of each, which gives the rows 1, 2,
    ;; 3.
    (is (re-find #"<tbody><tr><td>1</td></tr><tr><td>2</td></tr><tr><td>3</td></tr></tbody>" (submit s "3")))
    ;; The session keeps the argument, so a later plain visit fills 3 back into the form.
    (is (re-find #"value=\"3\"" (s {:path (router/encode [`range-of])})) "the arg is kept")))

(deftest bad-submit-shows-the-form-error
  (let [s (session)]
    ;; An empty % is reported as a form-level missing argument, while "(" fails to read as EDN and
    ;; is reported on the field.
    (is (re-find #"hf-form-error\">Missing argument: \[%\]" (submit s "")))
    (is (re-find #"hf-field-error\">Invalid EDN" (submit s "(")))
    (is (not (re-find #"<table>" (submit s ""))))))
