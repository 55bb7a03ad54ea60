(ns hyperfiddle.navigator-agent-test
  (:require [clojure.string :as str]
            [clojure.test :refer [deftest is testing]]
            [hyperfiddle.cloud-proxy :as proxy]
            [hyperfiddle.hfql2 :refer [hfql]]
            [hyperfiddle.navigator-agent :as agent])
  (:import (java.net ServerSocket URI)
           (java.net.http HttpClient HttpRequest HttpResponse$BodyHandlers WebSocket WebSocket$Listener)
           (java.util.concurrent LinkedBlockingQueue TimeUnit)))

(defn- free-port [] (with-open [s (ServerSocket. 0)] (.getLocalPort s)))

(def ^:private client (HttpClient/newHttpClient))

(defn- browser
  "A browser's WebSocket to the proxy at port: (ask path) sends {:path path} and returns the reply."
  [port]
  (let [q (LinkedBlockingQueue.)
        buf (StringBuilder.)
        ^WebSocket ws (.join (.buildAsync (.newWebSocketBuilder client) (URI/create (str "ws://localhost:" port "/ws"))
                               (reify WebSocket$Listener
                                 (onText [_ ws data last]
                                   (.append buf data)
                                   (when last (.put q (str buf)) (.setLength buf 0))
                                   (.request ws 1) nil))))]
    (fn ask
      ([path] (ask path nil))
      ([path form]
       (.join (.sendText ws (pr-str (cond-> {:path path} form (assoc :form form))) true))
       (.poll q 5 TimeUnit/SECONDS)))))

(deftest serve!-test
  (let [port (free-port)
        served (atom nil)
        sitemap {`all-ns (hfql {(all-ns) {* [ns-name ns-publics]}})}
        out (with-out-str (reset! served (agent/serve! (constantly sitemap) nil :port port)))
        {:keys [stop-fn url]} @served]
    (try
      (is (str/includes? out (str "Open in browser: http://localhost:" port)))
      (let [page (.body (.send client (.build (HttpRequest/newBuilder (URI/create (str url "/"))))
                          (HttpResponse$BodyHandlers/ofString)))
            ask (browser port)
            href (second (re-find #"href=\"([^\"]*all-ns)\"" (str (ask "/"))))
            all-ns-page (str (ask href))
            publics-href (second (re-find #"href=\"([^\"]*ns-publics[^\"]*)\"" all-ns-page))]
        (is (str/includes? page "new WebSocket"))
        (is (some? href) "the index links to the sitemap entries")
        (is (< 65536 (count all-ns-page)) "a page over 64 KiB passes the tunnel whole")
        (is (str/includes? all-ns-page ">clojure.core</a></td>") "following a link renders the entry's table")
        (is (str/includes? (str (ask publics-href)) "<dl><dt>") "an ns-publics link shows that namespace's publics"))
      (finally (stop-fn)))))

(deftest connect!-test
  (let [port (free-port)
        server (proxy/start-proxy! :port port)
        t0 (System/currentTimeMillis)
        a (agent/connect! (str "ws://localhost:" port "/agent") (constantly {}))
        id (:agent-id a)]
    (try
      (is (< (- (System/currentTimeMillis) t0) 5000))
      (is (string? id))
      (is (= (str "http://" id ".localhost:" port) (:agent-url a)))
      (testing "the agent rebuilds its tunnel, keeping its id, when the proxy comes back"
        (proxy/stop-proxy! server)
        (let [server (proxy/start-proxy! :port port :default id)]
          (try
            (let [reply (loop [n 0]
                          (let [r ((browser port) "/")]
                            (if (and (str/includes? (str r) "No agent") (< n 20))
                              (do (Thread/sleep 250) (recur (inc n)))
                              r)))]
              (is (str/includes? (str reply) "href=")))
            (testing "disconnect! closes the rebuilt tunnel: the proxy no longer holds the agent"
              (agent/disconnect! a)
              (Thread/sleep 500)
              (is (= (str "<p>No agent connected with id " id "</p>") ((browser port) "/"))))
            (finally (agent/disconnect! a)
                     (proxy/stop-proxy! server)))))
      (finally (agent/disconnect! a)))))

(deftest repl-agent!-test
  (let [port (free-port)]
    (testing "no proxy listening: prints the failure, returns nil"
      (binding [agent/*default-proxy-url* (str "ws://localhost:" port "/agent")]
        (let [out (with-out-str (is (nil? (agent/repl-agent! {} nil))))]
          (is (str/includes? out "Failed to connect")))))
    (testing "a proxy listening: prints the agent url"
      (let [server (proxy/start-proxy! :port port)]
        (try
          (binding [agent/*default-proxy-url* (str "ws://localhost:" port "/agent")]
            (let [result (atom nil)
                  out (with-out-str (reset! result (agent/repl-agent! {} nil)))]
              (is (str/includes? out (str "REPL agent: " (:agent-url @result))))
              (agent/disconnect! @result)))
          (finally (proxy/stop-proxy! server)))))))
