;; Stand-in for hyperfiddle.ednish: an EDN value as one URL path segment and back. The segment is
;; the percent-encoded EDN text with "/" written as "~" (URL encoding never emits "~").
(ns hyperfiddle.ednish
  (:require [clojure.edn :as edn]
            [clojure.string :as str])
  (:import (java.net URLDecoder URLEncoder)))

(defn encode [v]
  (-> (URLEncoder/encode (pr-str v) "UTF-8")
      (str/replace "+" "%20") (str/replace "%2F" "~") (str/replace "%3A" ":")))

(defn decode [s]
  (edn/read-string (URLDecoder/decode (str/replace s "~" "%2F") "UTF-8")))
