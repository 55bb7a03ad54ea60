;; Tests the navigator agent over real sockets on free local ports, plus a few of its private
;; helpers on their own. serve! runs a local server: a plain HTTP GET returns the bootstrap page,
;; and `browser` plays the page's script by sending EDN path messages over a WebSocket and waiting
;; for each reply. connect! and repl-agent! are run against the proxy from hyperfiddle.cloud-proxy,
;; which is stopped and restarted to check that the agent's tunnel is rebuilt. The private tunnel
;; listener, local-reactor connector and reconnect loop are reached through their vars and given
;; fake-ws sockets, which record every message sent and reject a send made while the previous one
;; is still pending.
(ns hyperfiddle.navigator-agent-test
  (:require [clojure.string :as str]
            [clojure.test :refer [deftest is testing]]
            [hyperfiddle.agent-server-adapter :as server-adapter]
            [hyperfiddle.cloud-proxy :as proxy]
            [hyperfiddle.hfql2 :refer [hfql]]
            [hyperfiddle.navigator-agent :as agent])
  (:import (java.net ServerSocket URI)
           (java.net.http HttpClient HttpRequest HttpResponse$BodyHandlers WebSocket WebSocket$Builder
                          WebSocket$Listener)
           (java.nio ByteBuffer)
           (java.util.concurrent CompletableFuture ConcurrentHashMap LinkedBlockingQueue TimeUnit)
           (java.util.concurrent.locks ReentrantLock)))

;; Port 0 lets the OS choose an unused port; the socket is closed right away so only the number is
;; kept.
(defn- free-port [] (with-open [s (ServerSocket. 0)] (.getLocalPort s)))

;; One shared client makes the page request and the browser sockets, and is also handed to the
;; agent's private functions below.
(def ^:private client (HttpClient/newHttpClient))

(defn- browser
  "A browser's WebSocket to the proxy at port: (ask path) sends {:path path} and returns the reply."
  [port]
  ;; A reply can arrive in several text fragments, so buf gathers them until the last fragment and
  ;; then queues the whole text as one reply.
  (let [q (LinkedBlockingQueue.)
        buf (StringBuilder.)
        ^WebSocket ws (.join (.buildAsync (.newWebSocketBuilder client) (URI/create (str "ws://localhost:" port "/ws"))
                               (reify WebSocket$Listener
                                 (onText [_ ws data last]
                                   (.append buf data)
                                   (when last (.put q (str buf)) (.setLength buf 0))
                                   ;; java.net.http delivers only as many messages as were
                                   ;; requested, so asking for one more after each fragment keeps
                                   ;; replies coming.
                                   (.request ws 1) nil))))]
    (fn ask
      ([path] (ask path nil))
      ([path form]
       (.join (.sendText ws (pr-str (cond-> {:path path} form (assoc :form form))) true))
       ;; Waits at most 5 s and gives nil on timeout; the tests wrap replies in str, so a missing
       ;; reply becomes an empty string instead of throwing.
       (.poll q 5 TimeUnit/SECONDS)))))

(deftest serve!-test
  (let [port (free-port)
        served (atom nil)
        sitemap {`all-ns (hfql {(all-ns) {* [ns-name ns-publics]}})}
        out (with-out-str (reset! served (agent/serve! (constantly sitemap) nil :port port)))
        {:keys [stop-fn url]} @served]
    (try
      ;; serve! prints the browser URL, which is captured by with-out-str above.
      (is (str/includes? out (str "Open in browser: http://localhost:" port)))
      ;; A plain GET of / returns only the bootstrap page whose script opens the WebSocket; the
      ;; navigator's content is sent over that socket.
      (let [page (.body (.send client (.build (HttpRequest/newBuilder (URI/create (str url "/"))))
                          (HttpResponse$BodyHandlers/ofString)))
            ask (browser port)
            href (second (re-find #"href=\"([^\"]*all-ns)\"" (str (ask "/"))))
            all-ns-page (str (ask href))
            publics-href (second (re-find #"href=\"([^\"]*ns-publics[^\"]*)\"" all-ns-page))]
        (is (str/includes? page "new WebSocket"))
        (is (some? href) "the index links to the sitemap entries")
        ;; The all-ns table of every loaded namespace is larger than 64 KiB, so this checks that a
        ;; large reply reaches the browser in one piece.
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
      ;; connect! must return within 5 s and already hold the agent id that the proxy assigned.
      (is (< (- (System/currentTimeMillis) t0) 5000))
      (is (string? id))
      ;; The URL puts the id in front of .localhost, the same label the proxy reads from the Host
      ;; to pick an agent.
      (is (= (str "http://" id ".localhost:" port) (:agent-url a)))
      ;; the agent answers agent-info with its metadata; stopping the proxy in that moment can leave
      ;; Java's WebSocket client without a close event
      (Thread/sleep 500)
      (testing "the agent rebuilds its tunnel, keeping its id, when the proxy comes back"
        (proxy/stop-proxy! server)
        ;; The restarted proxy routes bare localhost to :default, and the test browser connects to
        ;; bare localhost, so the rebuilt tunnel is found only if it kept the old id.
        (let [server (proxy/start-proxy! :port port :default id)]
          (try
            ;; Retries up to 20 times, 250 ms apart (about 5 s), while the proxy still answers "No
            ;; agent", because the agent reconnects on its own schedule.
            (let [reply (loop [n 0]
                          ;; Each round opens a new browser socket, because the proxy looks up the
                          ;; agent only when a browser socket opens.
                          (let [r ((browser port) "/")]
                            (if (and (str/includes? (str r) "No agent") (< n 20))
                              (do (Thread/sleep 250) (recur (inc n)))
                              r)))]
              (is (str/includes? (str reply) "href=")))
            (testing "disconnect! closes the rebuilt tunnel: the proxy no longer holds the agent"
              (agent/disconnect! a)
              (Thread/sleep 500)
              ;; Once the tunnel closes, the proxy's close handler drops the agent, so a new
              ;; browser socket gets only the "No agent" paragraph.
              (is (= (str "<p>No agent connected with id " id "</p>") ((browser port) "/"))))
            (finally (agent/disconnect! a)
                     (proxy/stop-proxy! server)))))
      (finally (agent/disconnect! a)))))

(deftest repl-agent!-test
  (let [port (free-port)]
    (testing "no proxy listening: prints the failure, returns nil"
      ;; Nothing listens on this free port yet, so connecting through the rebound default URL
      ;; fails.
      (binding [agent/*default-proxy-url* (str "ws://localhost:" port "/agent")]
        (let [out (with-out-str (is (nil? (agent/repl-agent! {} nil))))]
          (is (str/includes? out "Failed to connect")))))
    (testing "a proxy listening: prints the agent url"
      ;; The same port now has a proxy, so repl-agent! connects, and its printed line must carry
      ;; the returned agent's URL.
      (let [server (proxy/start-proxy! :port port)]
        (try
          (binding [agent/*default-proxy-url* (str "ws://localhost:" port "/agent")]
            (let [result (atom nil)
                  out (with-out-str (reset! result (agent/repl-agent! {} nil)))]
              (is (str/includes? out (str "REPL agent: " (:agent-url @result))))
              (agent/disconnect! @result)))
          (finally (proxy/stop-proxy! server)))))))

(defn- fake-ws
  "A WebSocket that adds each text (a string) or binary message (a vector of bytes) sent on it to
   !sent and the messages it requests to !requests. As with java.net.http's, a send fails while the
   previous one, which takes 20 ms, is pending."
  [!sent & [!requests]]
  ;; !pending starts out completed so the first send is accepted; each accepted send replaces it
  ;; with a future that completes after 20 ms.
  (let [!pending (atom (CompletableFuture/completedFuture nil))
        send! (fn [x] (if (.isDone ^CompletableFuture @!pending)
                        (do (swap! !sent conj x)
                            (reset! !pending (.completeOnTimeout (CompletableFuture.) nil 20 TimeUnit/MILLISECONDS)))
                        ;; A send made less than 20 ms after the last accepted one is not recorded
                        ;; and gets a failed future, so any loss or reordering shows up in !sent.
                        (CompletableFuture/failedFuture (IllegalStateException. "a send is pending"))))]
    (reify WebSocket
      (sendText [_ data _last] (send! (str data)))
      ;; The buffer's remaining bytes are copied into a vector, so the recorded binary messages
      ;; compare by value with =.
      (sendBinary [_ data _last] (send! (let [a (byte-array (.remaining data))] (.get data a) (vec a))))
      (sendClose [this _code _reason] (CompletableFuture/completedFuture this))
      ;; Counts requests only when a !requests atom was given; the local sockets in these tests are
      ;; built without one.
      (request [_ n] (some-> !requests (swap! + n))))))

;; Each argument becomes one byte, so values must fit a signed byte.
(defn- bytes-buffer [& xs] (ByteBuffer/wrap (byte-array xs)))

(deftest tunnel-listener-test
  (let [local-sent (atom [])
        requests (atom 0)
        tunnel (fake-ws (atom []) requests)
        reactors (doto (ConcurrentHashMap.) (.put "b1" (fake-ws local-sent)))
        {:keys [^WebSocket$Listener listener]} (#'agent/create-tunnel-listener client 1 (promise) reactors)]
    (testing "two frames for one browser both reach its local socket, the second after the first"
      (.onText listener tunnel "b1\tx" true)
      ;; This frame arrives well within 20 ms of the first, so fake-ws would reject it if the
      ;; listener sent it before the first send completed; seeing both, in order, shows that it
      ;; waits.
      (.onText listener tunnel "b1\ty" true)
      (is (= ["x" "y"] @local-sent)))
    (testing "a binary frame in two fragments is one message: id b1, payload [7 8]"
      (reset! local-sent [])
      ;; This first fragment is not the last one, so nothing is forwarded yet; it carries the bytes
      ;; for browser b1 and payload byte 7, and the next fragment adds 8.
      (.onBinary listener tunnel (bytes-buffer 2 98 49 7) false)
      (.onBinary listener tunnel (bytes-buffer 8) true)
      (is (= [[7 8]] @local-sent)))
    (testing "a frame whose local socket cannot be opened is dropped, and the next is requested"
      (reset! requests 0)
      ;; No local socket is registered for this id and none can be opened, so the frame is dropped.
      (.onText listener tunnel "no such browser\tx" true)
      ;; Exactly one request on the tunnel shows that the listener keeps reading after it drops a
      ;; frame.
      (is (= 1 @requests)))))

(deftest local-reactor-binary-test
  (testing "a binary message from the local server goes on the tunnel after its browser's id"
    (let [tunnel-sent (atom [])
          !listener (atom nil)
          http-client (proxy [HttpClient] []
                        (newWebSocketBuilder []
                          (reify WebSocket$Builder
                            (buildAsync [_ _uri listener]
                              (reset! !listener listener)
                              (CompletableFuture/completedFuture (fake-ws (atom [])))))))
          local (#'agent/connect-local-reactor! http-client 1 "b1" (atom (fake-ws tunnel-sent)) (ReentrantLock.)
                  (ConcurrentHashMap.))]
      ;; Bytes 7 8 from the local server for browser b1 must go onto the tunnel with b1's prefix in
      ;; front, the same bytes that the tunnel listener test splits apart.
      (.onBinary ^WebSocket$Listener @!listener local (bytes-buffer 7 8) true)
      (is (= [[2 98 49 7 8]] @tunnel-sent)))))

(deftest reconnect-loop!-test
  (testing "a rebuilt tunnel that gets no agent-id within 5 s is closed before the next attempt"
    ;; A local server that answers plain HTTP with 404 and never sends an agent-id, so a tunnel to
    ;; it opens but is never given an id.
    (let [[server port] (server-adapter/start-electric-server! (fn [_] (constantly nil)) (constantly {:status 404})
                          {:port 0})
          stopped? (atom false)
          current (atom nil)
          attempts (future (#'agent/reconnect-loop! stopped? (doto (LinkedBlockingQueue. 1) (.offer true)) client 1
                             (ConcurrentHashMap.) (str "ws://localhost:" port "/") (constantly {}) nil current))]
      (try
        ;; Polls every 100 ms for about 10 s until that socket's output is closed, which must
        ;; happen after the loop's 5 s wait for an agent-id.
        (is (loop [n 0]
              (cond (some-> ^WebSocket @current .isOutputClosed) true
                    (< n 100) (do (Thread/sleep 100) (recur (inc n)))
                    :else false)))
        ;; Setting stopped? and cancelling the future end the loop, and stopping the server frees
        ;; its port.
        (finally (reset! stopped? true)
                 (future-cancel attempts)
                 (.stop ^org.eclipse.jetty.server.Server server))))))
