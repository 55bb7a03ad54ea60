;; Runs the navigator agent's local server on Jetty 12 (core API, no servlets). Plain HTTP requests
;; go to a Ring handler; each WebSocket connection boots one session through the entrypoint and
;; answers every text message with what that session returns.
(ns hyperfiddle.agent-server-adapter
  "Jetty 12 server for the navigator agent: Ring handler for HTTP, one entrypoint session per
   WebSocket connection."
  (:require [clojure.string :as str]
            [hyperfiddle.log :as log]
            [ring.core.protocols :as protocols]
            [ring.middleware.params :as params])
  (:import (java.time Duration)
           (org.eclipse.jetty.util.thread QueuedThreadPool)
           (java.util.function Consumer)
           (org.eclipse.jetty.http HttpField)
           (org.eclipse.jetty.io Content$Sink)
           (org.eclipse.jetty.server Handler$Abstract Request Response Server ServerConnector)
           (org.eclipse.jetty.websocket.api Callback Session Session$Listener$AutoDemanding)
           (org.eclipse.jetty.websocket.server ServerWebSocketContainer WebSocketCreator
                                               WebSocketUpgradeHandler)))

;; Logger used by session-listener to record an exception thrown while handling a WebSocket
;; message.
(def logger (log/get-logger* "hyperfiddle.agent-server-adapter"))

(defn jetty12?
  "True when Jetty 12's WebSocket server is on the classpath."
  []
  ;; Looks the class up by name, so an absent Jetty 12 gives false instead of an exception.
  (try (Class/forName "org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler") true
       (catch ClassNotFoundException _ false)))

(defn- ring-request
  "The Ring request map of a Jetty 12 request, with :query-params and :params."
  [^Request req]
  (let [uri (.getHttpURI req)
        headers (reduce (fn [m ^HttpField f]
                          ;; Repeated header fields are merged into one comma-joined string under
                          ;; the lower-cased name, so two Accept fields "a" and "b" give {"accept"
                          ;; "a,b"}.
                          (update m (.getLowerCaseName f) #(if % (str % "," (.getValue f)) (.getValue f))))
                  {} (.getHeaders req))]
    ;; params-request parses the query string (and a urlencoded form body) and adds :query-params,
    ;; :form-params and :params to the map.
    (params/params-request
      {:server-port (Request/getServerPort req)
       :server-name (Request/getServerName req)
       :remote-addr (Request/getRemoteAddr req)
       :uri (.getPath uri)
       :query-string (.getQuery uri)
       :scheme (keyword (.getScheme uri))
       :request-method (keyword (str/lower-case (.getMethod req)))
       :protocol (.getProtocol (.getConnectionMetaData req))
       :headers headers
       :body (Request/asInputStream req)})))

(defn- ring-handler
  "A Jetty 12 handler calling the Ring handler and writing its response map."
  [handler]
  (proxy [Handler$Abstract] []
    ;; handle always returns true, so Jetty treats every request reaching this handler as handled
    ;; here.
    (handle [^Request req ^Response resp ^org.eclipse.jetty.util.Callback callback]
      (try
        (let [{:keys [status headers body] :as response} (handler (ring-request req))]
          ;; A response map without :status is written as 200.
          (.setStatus resp (int (or status 200)))
          ;; A collection value writes one header field per element, so {"Set-Cookie" ["a" "b"]}
          ;; adds two Set-Cookie fields.
          (doseq [[k v] headers, v (if (coll? v) v [v])]
            (.add (.getHeaders resp) (str k) (str v)))
          ;; The Ring body (string, seq, file, stream) is written through the
          ;; StreamableResponseBody protocol to an output stream over the Jetty response.
          (protocols/write-body-to-stream body response (Content$Sink/asOutputStream resp))
          (.succeeded callback))
        ;; Any throwable, from the Ring handler or from writing, fails the callback, so the
        ;; callback is completed once either way.
        (catch Throwable t
          (.failed callback t)))
      true)))

(defn- session-listener
  "A WebSocket listener passing each text message to (on-message text) and sending back its
   non-nil result."
  [on-message]
  ;; The session arrives in onWebSocketOpen and is kept here for onWebSocketText to send replies
  ;; on.
  (let [!session (atom nil)]
    ;; AutoDemanding makes Jetty demand the next frame after each callback, so no explicit demand
    ;; calls are needed.
    (reify Session$Listener$AutoDemanding
      (^void onWebSocketOpen [_ ^Session session] (reset! !session session))
      (^void onWebSocketText [_ ^String text]
        (try
          ;; A nil result sends nothing; any other result is sent as its str.
          (when-some [reply (on-message text)]
            ;; Callback/NOOP ignores whether the send succeeds.
            (.sendText ^Session @!session (str reply) Callback/NOOP))
          (catch Throwable t
            ;; The exception is logged and not rethrown to Jetty.
            (log/error logger "WebSocket message handler failed" t)))))))

(defn start-electric-server!
  "Start Jetty 12 on :port (0 = any free port). HTTP requests go to http-handler (Ring); each
   WebSocket connection calls (entrypoint ring-req) once and sends back what the returned fn
   gives for each text message. Returns [server actual-port]."
  [entrypoint http-handler {:keys [port ws-idle-timeout ws-max-binary-size ws-max-text-size]}]
  ;; daemon threads: the agent's local server does not keep the JVM alive on its own
  (let [server (Server. (doto (QueuedThreadPool.) (.setDaemon true)))
        connector (doto (ServerConnector. server) (.setPort (int (or port 0))))
        creator (reify WebSocketCreator
                  ;; The entrypoint runs once per upgrade with the Ring map of the upgrade request;
                  ;; its return value becomes the on-message fn for that connection.
                  (createWebSocket [_ req _resp _callback]
                    (session-listener (entrypoint (ring-request req)))))
        ws-handler (WebSocketUpgradeHandler/from server
                     (reify Consumer
                       (accept [_ container]
                         (let [^ServerWebSocketContainer container container]
                           ;; Each limit is set only when its option is given; ws-idle-timeout is
                           ;; in milliseconds.
                           (when ws-idle-timeout (.setIdleTimeout container (Duration/ofMillis ws-idle-timeout)))
                           (when ws-max-binary-size (.setMaxBinaryMessageSize container (long ws-max-binary-size)))
                           (when ws-max-text-size (.setMaxTextMessageSize container (long ws-max-text-size)))
                           (.addMapping container "/*" creator)))))]
    ;; Requests that are not WebSocket upgrades pass through the upgrade handler to the Ring
    ;; handler.
    (.setHandler ws-handler (ring-handler http-handler))
    (.addConnector server connector)
    (.setHandler server ws-handler)
    ;; The port is read after start, when the connector is bound, so port 0 yields the port
    ;; actually chosen.
    (.start server)
    [server (.getLocalPort connector)]))
