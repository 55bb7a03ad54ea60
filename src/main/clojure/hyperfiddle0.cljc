;; Default pages of the navigator: the fiddles index, which lists every sitemap entry, and the
;; user namespace's defs, shown when an agent gives no sitemap of its own.
(ns hyperfiddle0
  "Default sitemaps."
  (:require [hyperfiddle.hfql2 :refer [hfql]]))

(def ^:dynamic *sitemap* "The sitemap being served, {symbol hfql-tree}." {})

(defn fiddles "The sitemap's entries, sorted." [] (sort-by str (keys *sitemap*)))

(defn user-defs "The vars the user namespace defines." []
  (some-> (find-ns 'user) ns-interns vals))

(def system-sitemap {`fiddles (hfql {(fiddles) {* [str]}})})

(def default-sitemap {`user-defs (hfql {(user-defs) {* [symbol deref]}})})
