;; An Electric entrypoint that binds the HTTP request, the client's document body as the DOM root
;; and two exported renderers. It then mounts a browser-history router and, on the server, resolves
;; the sitemap and passes it to HfqlRoot with an ordered entrypoint list and the injection
;; function.
(ns hyperfiddle.navigator-agent-entrypoint
  "Generic Electric entrypoint for cloud agents. Unlike NavigatorDemo1 which
   hardcodes sitemaps and DI bindings, AgentMain accepts them as parameters
   so each agent can serve its own sitemaps."
  (:require [hyperfiddle.electric3 :as e]
            [hyperfiddle.electric-dom3 :as dom]
            [hyperfiddle.navigator6 :refer [HfqlRoot]]
            [hyperfiddle.navigator6.rendering :as rendering]
            [hyperfiddle.router5 :as router]
            [hyperfiddle0]))

(e/defn AgentMain
  "Entrypoint for cloud agents. Takes ring-req and an HFQL sitemap map.
   Sets up the Electric environment and delegates to HfqlRoot.
   Default pages (hyperfiddle0/fiddles) are always included.

   sitemap   — {symbol → hfql-tree}, e.g. (merge nav-jvm/sitemap nav-git/sitemap)

   setup-fn  — multi-arity function for dependency injection:
               Zero-arity: called once at root, returns static bindings map
                 e.g. (fn [] {#'*db* (d/db conn)})
               N-arity: called per Inject route segment with route args
                 e.g. (fn [db-name] {#'*db* (d/db (d/connect uri))})
               Passed as (e/server setup-fn) — unserializable JVM object
               that stays on the server peer."
  [ring-req sitemap setup-fn]
  ;; Merging with an empty map leaves exactly the two rendering functions, keyed by their
  ;; namespace-qualified symbols through syntax quote.
  (binding [e/http-request ring-req
            dom/node (e/client js/document.body)
            e/*exports* (e/server (merge {`rendering/HrefCell rendering/HrefCell
                                          `rendering/FnTooltip rendering/FnTooltip}
                                         {}))]
    (dom/div
      (router/router (router/HTML5-History)
        (e/server
          ;; fall back to the default sitemap when none is given; system pages are always merged in
          (let [sitemap (-> (if (seq sitemap) sitemap hyperfiddle0/default-sitemap) (merge hyperfiddle0/system-sitemap))]
            ;; A non-empty given sitemap replaces the default entirely, and system-sitemap is
            ;; merged last, so its keys win on conflict.
            (binding [e/*bindings* (merge e/*bindings* {#'e/http-request e/http-request
                                                        #'hyperfiddle0/*sitemap* sitemap})]
              ;; the fiddles index page comes first, followed by every other sitemap entry
              (let [entrypoints (into ['hyperfiddle0/fiddles] (remove #{'hyperfiddle0/fiddles} (keys sitemap)))]
                ;; hyperfiddle0/fiddles is listed first even when the sitemap lacks it; keys a and
                ;; hyperfiddle0/fiddles yield [hyperfiddle0/fiddles a].
                (HfqlRoot sitemap entrypoints setup-fn)))))))))
