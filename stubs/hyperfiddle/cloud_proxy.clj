;; Stand-in for the managed cloud proxy service that relays browsers to agents (a hosted service,
;; not available here). A small working proxy on Jetty 12: agents open a tunnel at /agent?id=...,
;; browsers load the page at / whose script opens a WebSocket at /ws; the proxy picks the agent by
;; the Host's first label (<agent-id>.localhost; bare host -> the :default agent) and relays
;; frames as "bsid\tpayload", control messages as "CTL\t<edn>".
(ns hyperfiddle.cloud-proxy
  (:require [clojure.edn :as edn]
            [clojure.string :as str])
  (:import (java.util UUID)
           (java.util.concurrent Executors ScheduledExecutorService TimeUnit)
           (java.util.function Consumer)
           (org.eclipse.jetty.io Content$Sink)
           (org.eclipse.jetty.server Handler$Abstract Request Response Server ServerConnector)
           (org.eclipse.jetty.websocket.api Callback Session Session$Listener$AutoDemanding)
           (org.eclipse.jetty.websocket.server ServerWebSocketContainer WebSocketCreator
                                               WebSocketUpgradeHandler)))

(def page
  "The browser page: sends {:path ..} (and :form on submit) as EDN, shows each reply as the body."
  "<!doctype html><html><head><meta charset=\"utf-8\"><title>Navigator</title><script>
var ws = new WebSocket((location.protocol == 'https:' ? 'wss://' : 'ws://') + location.host + '/ws');
function edn(s) { return '\"' + String(s).replace(/\\\\/g, '\\\\\\\\').replace(/\"/g, '\\\\\"') + '\"'; }
function send(form) {
  var m = '{:path ' + edn(location.pathname);
  if (form) { m += ' :form {'; new FormData(form).forEach(function (v, k) { m += edn(k) + ' ' + edn(v) + ' '; }); m += '}'; }
  ws.send(m + '}');
}
ws.onopen = function () { send(); };
ws.onmessage = function (e) { document.body.innerHTML = e.data; };
ws.onclose = function () { document.title = '(disconnected) Navigator'; };
document.addEventListener('click', function (e) {
  var a = e.target.closest('a');
  if (a && a.origin == location.origin && !e.ctrlKey && !e.metaKey) {
    e.preventDefault(); history.pushState(null, '', a.pathname); send(); }
});
document.addEventListener('submit', function (e) { e.preventDefault(); send(e.target); });
window.addEventListener('popstate', function () { send(); });
</script></head><body>Loading...</body></html>")

(defn- send! [^Session s text] (when (and s (.isOpen s)) (.sendText s text Callback/NOOP)))

(defn- ctl! [s msg] (send! s (str "CTL\t" (pr-str msg))))

(defn- listener [{:keys [open text close]}]
  (let [!s (atom nil)]
    (reify Session$Listener$AutoDemanding
      (^void onWebSocketOpen [_ ^Session s] (reset! !s s) (open s))
      (^void onWebSocketText [_ ^String t] (text @!s t))
      (^void onWebSocketClose [_ ^int _code ^String _reason] (close @!s)))))

(defn- agent-tunnel
  "An agent's tunnel: assigns the id, takes CTL replies, relays bsid frames to browsers."
  [{:keys [agents browsers]} id]
  (listener
    {:open (fn [s] (swap! agents assoc id {:session s}) (ctl! s {:type :agent-info :agent-id id}))
     :text (fn [_ t]
             (let [[prefix payload] (str/split t #"\t" 2)]
               (if (= prefix "CTL")
                 (let [msg (edn/read-string payload)]
                   (case (:type msg)
                     :agent-metadata (swap! agents assoc-in [id :metadata] msg)
                     :pong (swap! agents assoc-in [id :pong] (System/currentTimeMillis))
                     nil))
                 (send! (:session (@browsers prefix)) payload))))
     :close (fn [s] (swap! agents #(if (= s (:session (% id))) (dissoc % id) %)))}))

(defn- browser-socket
  "A browser's socket: opens a session on the agent and relays its messages as bsid frames."
  [{:keys [agents browsers]} id]
  (let [bsid (str (UUID/randomUUID))
        agent-session #(:session (@agents id))]
    (listener
      {:open (fn [s]
               (swap! browsers assoc bsid {:session s :agent-id id})
               (if (agent-session)
                 (ctl! (agent-session) {:type :session-open :browser-session-id bsid})
                 (send! s (str "<p>No agent connected with id " id "</p>"))))
       :text (fn [_ t] (send! (agent-session) (str bsid "\t" t)))
       :close (fn [_]
                (swap! browsers dissoc bsid)
                (ctl! (agent-session) {:type :session-close :browser-session-id bsid}))})))

(defn- page-handler []
  (proxy [Handler$Abstract] []
    (handle [^Request _req ^Response resp ^org.eclipse.jetty.util.Callback callback]
      (.put (.getHeaders resp) "Content-Type" "text/html; charset=utf-8")
      (Content$Sink/write resp true page callback)
      true)))

(defn start-proxy!
  "Start the proxy on :port; browsers on bare localhost reach the agent whose id is :default.
   Returns the server (stop it with stop-proxy!)."
  [& {:keys [port default] :or {port 8080}}]
  (let [state {:agents (atom {}) :browsers (atom {})}
        server (Server.)
        connector (doto (ServerConnector. server) (.setPort (int port)))
        ws (WebSocketUpgradeHandler/from server
             (reify Consumer
               (accept [_ c]
                 (let [^ServerWebSocketContainer c c]
                   (.setMaxTextMessageSize c (* 16 1024 1024)) ; a whole page is one text frame
                   (.addMapping c "/agent"
                     (reify WebSocketCreator
                       (createWebSocket [_ req _ _]
                         (agent-tunnel state (or (some-> (Request/extractQueryParameters req) (.getValue "id"))
                                                 (str "agent-" (subs (str (UUID/randomUUID)) 0 8)))))))
                   (.addMapping c "/ws"
                     (reify WebSocketCreator
                       (createWebSocket [_ req _ _]
                         (let [host (Request/getServerName req)]
                           (browser-socket state (if (str/ends-with? host ".localhost")
                                                   (first (str/split host #"\."))
                                                   default))))))))))
        pinger (doto (Executors/newSingleThreadScheduledExecutor)
                 (.scheduleAtFixedRate
                   #(doseq [{:keys [session]} (vals @(:agents state))] (ctl! session {:type :ping}))
                   20 20 TimeUnit/SECONDS))]
    (.setHandler ws (page-handler))
    (.addConnector server connector)
    (.setHandler server ws)
    (.addBean server pinger)
    (.start server)
    server))

(defn stop-proxy! [^Server server]
  (doseq [b (.getBeans server ScheduledExecutorService)] (.shutdownNow ^ScheduledExecutorService b))
  (.stop server))
