;; Connects this JVM to a cloud proxy. It runs a local Electric server on an ephemeral port and
;; opens one outbound WebSocket tunnel to the proxy. Tunnel text frames use a "prefix\tpayload"
;; layout: the prefix "CTL" marks control messages, and any other prefix is a browser-session id
;; whose payload goes to a local Electric WebSocket opened lazily for that id. Those sockets are
;; kept in one ConcurrentHashMap shared by the local server, the tunnel listener and the reconnect
;; loop. Replies from each local socket are written back through the tunnel under a single
;; ReentrantLock. connect! waits up to five seconds for the proxy to assign an agent-id, then
;; starts a daemon thread that rebuilds the tunnel with backoff whenever it closes before stop-fn
;; runs.
(ns hyperfiddle.navigator-agent
  "Navigator agent that connects a local JVM to a managed Hyperfiddle cloud proxy.

  The agent:
  1. Starts a local Electric Navigator server (full stack, same as today)
  2. Opens an outbound WebSocket (tunnel) to the cloud proxy's /agent endpoint
  3. Receives an agent-id via CTL protocol
  4. Multiplexes: each browser that connects to <agent-id>.<proxy-host> gets its own
     local Electric reactor (WS to localhost). Frames are prefixed with browser-session-id
     on the tunnel so one tunnel WS carries traffic for N browsers.

  Usage:
    (require '[hyperfiddle.navigator-agent :as agent]
             '[hyperfiddle.hfql2 :refer [hfql]])
    (agent/connect! \"wss://demo.proxy.example/agent\"
      {`all-ns (hfql {(all-ns) {* [ns-name ns-publics]}})})
    ;; => {:agent-id   \"demo\"
    ;;     :agent-url  \"https://demo.proxy.example\"
    ;;     :local-port 59376
    ;;     :stop-fn    (fn [] ...)}
  "
  (:require [clojure.java.io :as io]
            [clojure.string :as str]
            [hyperfiddle.log :as log]
            [clojure.edn :as edn]
            [ring.middleware.cookies :as cookies]
            [ring.middleware.params :refer [wrap-params]]
            [ring.util.response :as res]
            [hyperfiddle.electric3 :as e]
            [hyperfiddle.agent-server-adapter :as server-adapter]
            [hyperfiddle.navigator-agent-entrypoint :refer [AgentMain]])
  (:import (java.net URI)
           (java.net.http HttpClient WebSocket WebSocket$Listener)
           (java.nio ByteBuffer)
           (java.util.concurrent ConcurrentHashMap LinkedBlockingQueue)
           (java.util.concurrent.locks ReentrantLock)))

;;; Logger

(def logger (log/get-logger* "hyperfiddle.navigator-agent"))

;;; =============================================================================
;;; CLJ: Local Electric server
;;; =============================================================================

(defn- start-local-electric-server!
  "Start a local Electric server on an ephemeral port. Returns [server port].
   Binds *reactors* dynamic var so HFQL cloud session queries work.
   Adapts to Jetty 9 or 12 based on classpath (see agent-server-adapter)."
  [entrypoint reactors & {:keys [port enrich-ring-req] :or {port 0}}]
  ;; enrich-ring-req, when given, rewrites the connection's ring request before the entrypoint
  ;; boots Electric, so callers can add keys that AgentMain receives.
  (let [wrapped-entrypoint (fn [ring-req]
                             (let [ring-req' (if enrich-ring-req (enrich-ring-req ring-req) ring-req)]
                               (entrypoint ring-req')))
        http-handler (-> (fn [_ring-req]
                           ;; Every request handled by this HTTP handler gets a text/plain 404; the
                           ;; useful traffic is the WebSocket connections opened by
                           ;; connect-local-reactor!.
                           (res/content-type
                             (res/not-found "Navigator agent - not a user-facing server")
                             "text/plain"))
                         (cookies/wrap-cookies)
                         (wrap-params))
        [server actual-port] (server-adapter/start-electric-server!
                               wrapped-entrypoint http-handler
                               {:port port
                                :ws-idle-timeout (* 60 1000)
                                :ws-max-binary-size (* 100 1024 1024)
                                :ws-max-text-size (* 100 1024 1024)})]
    ;; With the default port 0 the OS picks a free port, and actual-port is what
    ;; connect-local-reactor! later dials. The idle timeout is 60000 ms and both message limits are
    ;; 100 * 1024 * 1024 = 104857600 bytes.
    (log/info logger (fn [] (print-str "Local Electric server started on port" actual-port)))
    [server actual-port]))

;;; =============================================================================
;;; CLJ: Local proxy logic
;;; =============================================================================

;; Close a java.net.http.WebSocket, swallowing exceptions.
(defn- close-ws!
  [^WebSocket ws code reason]
  ;; Errors from sendClose are discarded, so cleanup loops that close many reactors keep going past
  ;; one socket that is already closed or broken.
  (try
    (.sendClose ws (int code) (str reason))
    (catch Exception _ nil)))

;; Send text on a local Electric connection; blocks until the frame is sent.
(defn- send-text-local!
  [^WebSocket ws ^String text]
  ;; Joined, because a java.net.http WebSocket fails a send made while the previous one is
  ;; pending: the next tunnel frame for this socket is sent only after this one.
  (.join (.sendText ws text true)))

;; A java.net.http WebSocket permits only one outstanding send at a time. Holding the lock until
;; join returns makes each writer start only after the previous frame has completed.
(defn- locked-send-text!
  "Send text on the tunnel WS, serialized by lock. Blocks until frame is fully sent."
  [^WebSocket ws ^String text ^ReentrantLock lock]
  ;; The unlock sits in finally, so a send that fails inside join still releases the lock for the
  ;; next writer.
  (.lock lock)
  (try (.join (.sendText ws text true))
       (finally (.unlock lock))))

;; Binary counterpart of locked-send-text!. It uses the same lock, so text and binary frames from
;; all reactors pass through one writer at a time.
(defn- locked-send-binary!
  "Send binary on the tunnel WS, serialized by lock. Blocks until frame is fully sent."
  [^WebSocket ws ^ByteBuffer data ^ReentrantLock lock]
  (.lock lock)
  (try (.join (.sendBinary ws data true))
       (finally (.unlock lock))))

(defn- locked-send-ctl!
  "Send a CTL control message on the tunnel, serialized by lock."
  [^WebSocket tunnel-ws msg-map ^ReentrantLock lock]
  ;; For example, {:type :pong} is sent as "CTL\t{:type :pong}", the same layout parse-text-frame
  ;; splits on incoming frames.
  (let [frame (str "CTL\t" (pr-str msg-map))]
    (try
      (locked-send-text! tunnel-ws frame lock)
      ;; Failures are logged and swallowed, so a failed pong or metadata message never throws out
      ;; of a tunnel listener callback.
      (catch Exception e
        (log/warn logger (fn [] (print-str "Failed to send CTL on tunnel:" (.getMessage e))))))))

;; Appends the remaining bytes of one binary fragment to buf, where a message's fragments are
;; collected until the last one arrives.
(defn- append-bytes!
  [^java.io.ByteArrayOutputStream buf ^ByteBuffer data]
  (let [a (byte-array (.remaining data))]
    (.get data a)
    (.write buf a)))

(defn- connect-local-reactor!
  "Open a local Electric WS for a browser-session-id. Returns the java.net.http.WebSocket.
   The local listener prefixes outbound frames with bsid before sending on the tunnel.
   All tunnel writes are serialized via tunnel-write-lock."
  [^HttpClient http-client local-port bsid tunnel-ws-atom ^ReentrantLock tunnel-write-lock ^ConcurrentHashMap reactors]
  ;; text-buf collects partial text fragments until last is true. It belongs to this one socket, so
  ;; fragments from different browsers never mix.
  (let [text-buf (StringBuilder.)
        bin-buf (java.io.ByteArrayOutputStream.)
        listener (reify WebSocket$Listener
                   (onOpen [_ ws]
                     (log/info logger (fn [] (print-str "Local Electric reactor connected for browser" bsid)))
                     ;; java.net.http delivers nothing until messages are requested. Each callback
                     ;; asks for exactly one more, so this socket's messages are handled one at a
                     ;; time and in order.
                     (.request ws 1))

                   (onText [_ ws data last]
                     (.append text-buf data)
                     (when last
                       (let [text (str text-buf)]
                         (.setLength text-buf 0)
                         ;; tunnel-ws-atom is nil until the tunnel's onOpen runs; a completed
                         ;; message arriving before then is dropped.
                         (when-let [tunnel-ws @tunnel-ws-atom]
                           (try
                             ;; For example, bsid "b1" and text "x" become the tunnel frame
                             ;; "b1\tx".
                             (locked-send-text! tunnel-ws (str bsid "\t" text) tunnel-write-lock)
                             (catch Exception e
                               (log/warn logger (fn [] (print-str "Failed to forward local→tunnel for" bsid ":" (.getMessage e)))))))))
                     (.request ws 1)
                     nil)

                   (onBinary [_ ws data last]
                     (append-bytes! bin-buf data)
                     (when last
                       ;; Sent on the tunnel whole, in the layout its onBinary reads: [bsid length
                       ;; byte][bsid UTF-8 bytes][payload].
                       (let [id (.getBytes (str bsid) "UTF-8")
                             payload (.toByteArray bin-buf)]
                         (.reset bin-buf)
                         (when-let [tunnel-ws @tunnel-ws-atom]
                           (try
                             (locked-send-binary! tunnel-ws (-> (ByteBuffer/allocate (+ 1 (alength id) (alength payload)))
                                                                (.put (unchecked-byte (alength id))) (.put id) (.put payload) .flip)
                               tunnel-write-lock)
                             (catch Exception e
                               (log/warn logger (fn [] (print-str "Failed to forward binary local→tunnel for" bsid ":" (.getMessage e)))))))))
                     (.request ws 1)
                     nil)

                   (onClose [_ ws code reason]
                     (log/info logger (fn [] (print-str "Local Electric reactor closed for browser" bsid ":" code (str reason))))
                     ;; Removing this socket's entry (not a newer socket's) lets
                     ;; get-or-connect-reactor! open a fresh local socket when the next frame for
                     ;; this bsid arrives.
                     (.remove reactors bsid ws)
                     nil)

                   (onError [_ ws error]
                     (log/error logger (str "Local Electric reactor error for browser " bsid)
                       error)
                     ;; The same cleanup as onClose, so a failed reactor is replaced lazily as
                     ;; well.
                     (.remove reactors bsid ws)))

        uri (URI/create (str "ws://localhost:" local-port "/?bsid=" bsid))]
    ;; The bsid travels as a query parameter. join blocks the caller until the local handshake
    ;; finishes and throws if the connection cannot be made.
    (.join (.buildAsync (.newWebSocketBuilder http-client) uri listener))))

(defn- get-or-connect-reactor!
  "Get existing local WS for bsid, or lazily connect one."
  [^HttpClient http-client local-port bsid tunnel-ws-atom ^ReentrantLock tunnel-write-lock ^ConcurrentHashMap reactors]
  ;; Fast path: an already registered socket for this bsid is reused.
  (or (.get reactors bsid)
      (let [ws (connect-local-reactor! http-client local-port bsid
                 tunnel-ws-atom tunnel-write-lock reactors)]
        ;; putIfAbsent to handle races
        (if-let [existing (.putIfAbsent reactors bsid ws)]
          ;; If two threads connect concurrently for one bsid, putIfAbsent keeps the first
          ;; registered socket. The other thread closes its own socket with 1000 and returns the
          ;; winner, so each bsid maps to a single socket.
          (do (close-ws! ws 1000 "Duplicate reactor")
              existing)
          ws))))

(defn- parse-text-frame
  "Parse 'prefix\\tpayload'. Returns {:prefix, :payload} or nil."
  [^String text]
  ;; Splits at the first tab only, so the payload may itself contain tabs. For example, "CTL\t{:a
  ;; 1}" gives prefix "CTL" and payload "{:a 1}", "\tx" gives prefix "", and "abc" gives nil.
  (let [tab (.indexOf text "\t")]
    (if (< tab 0)
      (do (log/warn logger "Tunnel text frame missing tab delimiter, dropping")
          nil)
      {:prefix (.substring text 0 tab)
       :payload (.substring text (inc tab))})))

(defn- compute-agent-metadata
  "Build agent identity fingerprint to send to the proxy after connection.
   Collects sitemap keys, classpath JARs, JVM version, hostname, and Electric version."
  [sitemap agent-version]
  ;; Sitemap keys are turned into strings, so a symbol key such as clojure.core/all-ns is sent as
  ;; "clojure.core/all-ns".
  {:sitemap-keys (mapv str (keys sitemap))
   :jvm-version (System/getProperty "java.version")
   :hostname (try (.getHostName (java.net.InetAddress/getLocalHost))
                  ;; A failed hostname lookup yields "unknown", and a nil agent-version is
                  ;; reported as "dev".
                  (catch Exception _ "unknown"))
   :electric-version (or agent-version "dev")})

(defn- create-tunnel-listener
  "Creates a java.net.http.WebSocket$Listener for the tunnel. Demuxes incoming
   frames to per-browser local Electric reactors. Handles CTL protocol.
   All writes to the tunnel WS are serialized via a ReentrantLock to prevent
   concurrent reactor threads from interleaving frames.
   Takes an externally-created reactors CHM so it can be shared with the
   local Electric server (for HFQL session queries)."
  [^HttpClient http-client local-port agent-id-promise ^ConcurrentHashMap reactors
   & {:keys [on-close sitemap-fn agent-version]}]
  ;; Each call creates its own atom, lock and text buffer, so a reconnect gets fresh per-tunnel
  ;; state while the reactors map passed in stays shared.
  (let [tunnel-ws-atom (atom nil)
        tunnel-write-lock (ReentrantLock.)
        tunnel-text-buf (StringBuilder.)
        tunnel-bin-buf (java.io.ByteArrayOutputStream.)]
    {:listener
     (reify WebSocket$Listener
       (onOpen [_ ws]
         ;; Publishing the socket here is what lets reactor listeners write back to the tunnel.
         (reset! tunnel-ws-atom ws)
         (log/info logger "Tunnel WebSocket connected to cloud proxy")
         (.request ws 1))

       (onText [_ ws data last]
         ;; Tunnel text may arrive in fragments; the frame is parsed only after the fragment with
         ;; last set.
         (.append tunnel-text-buf data)
         (when last
           (let [text (str tunnel-text-buf)]
             (.setLength tunnel-text-buf 0)
             (when-let [{:keys [prefix payload]} (parse-text-frame text)]
               (if (= prefix "CTL")
                 ;; A payload that is not valid EDN reads as nil and is ignored.
                 (let [msg (try (edn/read-string payload) (catch Exception _ nil))]
                   (when msg
                     ;; Dispatches on :type; any type not listed falls through to the debug log.
                     (case (:type msg)
                       :ping
                       (locked-send-ctl! ws {:type :pong} tunnel-write-lock)

                       :session-open
                       ;; Opening a session only logs; the local reactor is created by the first
                       ;; data frame for this id.
                       (let [bsid (:browser-session-id msg)]
                         ;; Don't connect a reactor yet — defer to first tunnel→local data frame.
                         (log/info logger (fn [] (print-str "Browser session opened:" bsid "(reactor will connect on first data frame)"))))

                       :session-close
                       (let [bsid (:browser-session-id msg)]
                         (log/info logger (fn [] (print-str "Browser session closed:" bsid)))
                         ;; The entry is removed before the socket is closed. A data frame that
                         ;; arrives later for the same id therefore opens a new reactor rather than
                         ;; writing to the closing one.
                         (when-let [local-ws (.remove reactors bsid)]
                           (close-ws! local-ws 1000 "Browser disconnected")))

                       :agent-info
                       ;; deliver does nothing if the promise is already realized, so a repeated
                       ;; agent-info only logs and re-sends metadata. sitemap-fn is called here on
                       ;; the tunnel listener thread.
                       (do (deliver agent-id-promise (:agent-id msg))
                           (log/info logger (fn [] (print-str "Assigned agent-id:" (:agent-id msg))))
                           ;; Send agent metadata to proxy after receiving agent-info
                           (locked-send-ctl! ws
                             ;; The metadata map is tagged with :type :agent-metadata so it travels
                             ;; as an ordinary CTL message.
                             (assoc (compute-agent-metadata (sitemap-fn) agent-version)
                               :type :agent-metadata)
                             tunnel-write-lock))

                       ;; unknown CTL
                       (log/debug logger (fn [] (print-str "Unknown CTL from proxy:" (:type msg)))))))
                 ;; Data frame → demux to browser's local reactor
                 (let [bsid prefix]
                   ;; The first frame for a new id blocks this callback in get-or-connect-reactor!
                   ;; until the local handshake completes; later frames reuse the registered
                   ;; socket. A failed connect drops only this frame.
                   (try
                     (send-text-local! (get-or-connect-reactor! http-client local-port bsid
                                         tunnel-ws-atom tunnel-write-lock reactors)
                       payload)
                     (catch Exception e
                       (log/warn logger (fn [] (print-str "Failed to forward tunnel→local for" bsid ":" (.getMessage e)))))))))))
         ;; The next tunnel message is requested only after this one is fully handled, so tunnel
         ;; frames are dispatched strictly in order.
         (.request ws 1)
         nil)

       (onBinary [_ ws data last]
         ;; Frame layout: [bsid length byte][bsid UTF-8 bytes][payload]
         (append-bytes! tunnel-bin-buf data)
         (when last
           ;; Fragments are collected until last, then parsed as one array. For example, id "b1"
           ;; with a 5-byte payload arrives as 8 bytes [2 'b' '1' p0..p4]; id-len is 2 and the
           ;; payload starts at offset 3 with length 8 - 1 - 2 = 5.
           (let [arr (.toByteArray tunnel-bin-buf)
                 _ (.reset tunnel-bin-buf)]
             ;; An empty frame carries no length byte and is dropped.
             (when (pos? (alength ^bytes arr))
               ;; bit-and 0xff reads the length byte as unsigned, so ids of 0 to 255 bytes are
               ;; possible.
               (let [id-len (bit-and (long (aget ^bytes arr 0)) 0xff)]
                 ;; Requiring id-len below the array length guarantees the id bytes fit after the
                 ;; length byte. The payload may still be empty when id-len equals length - 1.
                 (when (< id-len (alength ^bytes arr))
                   (let [bsid (String. ^bytes arr 1 (int id-len) "UTF-8")
                         payload-buf (ByteBuffer/wrap ^bytes arr (int (inc id-len)) (int (- (alength ^bytes arr) 1 id-len)))]
                     (try
                       (.join (.sendBinary ^WebSocket (get-or-connect-reactor! http-client local-port bsid
                                                        tunnel-ws-atom tunnel-write-lock reactors)
                                payload-buf true))
                       (catch Exception e
                         (log/warn logger (fn [] (print-str "Failed to forward binary tunnel→local for" bsid ":" (.getMessage e))))))))))))
         (.request ws 1)
         nil)

       (onClose [_ ws code reason]
         (log/info logger (fn [] (print-str "Tunnel WebSocket closed:" code (str reason))))
         ;; Closing the tunnel closes every local reactor with 1001 and empties the shared map.
         ;; on-close then signals the reconnect loop, and sessions start with fresh reactors on the
         ;; new tunnel.
         (doseq [[_bsid local-ws] reactors]
           (close-ws! local-ws 1001 "Tunnel closed"))
         (.clear reactors)
         (when on-close (on-close code (str reason)))
         nil)

       (onError [_ ws error]
         (log/error logger "Tunnel WebSocket error" error)
         ;; Same teardown as onClose but with code 1011, and on-close receives 1011 together with
         ;; the error's string form.
         (doseq [[_bsid local-ws] reactors]
           (close-ws! local-ws 1011 "Tunnel error"))
         (.clear reactors)
         (when on-close (on-close 1011 (str error)))))

     :tunnel-ws-atom tunnel-ws-atom
     :reactors reactors}))

(defn- parse-proxy-url
  "Parse a proxy URL into its components, extracting subdomain if present.
   \"wss://demo.proxy.example/agent\"
     → {:requested-id \"demo\" :base-host \"proxy.example\" ...}
   \"ws://localhost:9090/agent\"
     → {:requested-id nil :base-host \"localhost\" ...}"
  [^String proxy-url]
  ;; URI.getPort returns -1 when the URL has no explicit port; connect! relies on this to leave the
  ;; port out of agent-url.
  (let [uri (URI. proxy-url)
        scheme (.getScheme uri)
        host (.getHost uri)
        port (.getPort uri)
        path (.getPath uri)
        parts (str/split host #"\.")
        ;; A host with >= 3 parts, or "<id>.localhost", carries a subdomain
        has-subdomain? (or (>= (count parts) 3)
                           ;; A two-part host counts as having a subdomain only when it ends in
                           ;; localhost, so "proxy.example" alone has none.
                           (and (= (count parts) 2)
                                (= (last parts) "localhost")))
        ;; For "demo.localhost" → subdomain="demo", base="localhost"
        ;; For "demo.proxy.example" → subdomain="demo", base="proxy.example"
        ;; For "localhost" → no subdomain, base="localhost"
        requested-id (when has-subdomain? (first parts))
        base-host (if has-subdomain?
                    ;; base-host drops only the first label. For example, "a.b.proxy.example" gives
                    ;; id "a" and base "b.proxy.example".
                    (str/join "." (rest parts))
                    host)]
    {:scheme scheme
     :host host
     :port port
     :path path
     :requested-id requested-id
     :base-host base-host}))

(defn- build-reconnect-url
  "Build tunnel URL for reconnecting with the assigned agent-id.
   Strips any existing id= param then appends id=<agent-id> (and v= if version present)."
  [proxy-url agent-id agent-version]
  (let [base-url (if (str/includes? proxy-url "?")
                   ;; Strip existing query params (especially id=)
                   (let [q-idx (.indexOf ^String proxy-url "?")
                         path (subs proxy-url 0 q-idx)
                         qs (subs proxy-url (inc q-idx))
                         ;; Parse remaining params, remove id=
                         params (->> (str/split qs #"&")
                                     ;; Only parameters whose text starts exactly with "id=" are
                                     ;; dropped; all others keep their order.
                                     (remove #(str/starts-with? % "id=")))]
                     (if (seq params)
                       (str path "?" (str/join "&" params))
                       path))
                   proxy-url)
        sep (if (str/includes? base-url "?") "&" "?")
        url (str base-url sep "id=" agent-id)]
    (if agent-version
      (str url "&v=" agent-version)
      url)))

(defn- reconnect-loop!
  "Block the current thread, reconnecting the tunnel with exponential backoff.
   Waits on closed-signal, then attempts to re-establish the tunnel WS."
  [stopped? closed-signal http-client local-port reactors
   reconnect-url sitemap-fn agent-version current-tunnel-atom]
  ;; Backoff starts at 2000 ms and doubles after each failure up to 60000 ms: 2000, 4000, 8000,
  ;; 16000, 32000, 60000, 60000 and so on.
  (loop [backoff 2000]
    (let [;; Block until signaled (tunnel closed unexpectedly)
          should-reconnect? (try (.take closed-signal)
                                 (not @stopped?)
                                 ;; stop-fn interrupts this thread, so an interrupted take ends the
                                 ;; loop instead of reconnecting.
                                 (catch InterruptedException _ false))]
      (when should-reconnect?
        (log/info logger (fn [] (print-str "Tunnel closed unexpectedly. Reconnecting in" backoff "ms...")))
        (try (Thread/sleep backoff) (catch InterruptedException _))
        ;; stopped? is checked again after the sleep because stop-fn may have run (and interrupted
        ;; the sleep) while this thread was waiting.
        (when-not @stopped?
          (let [new-backoff
                (try
                  ;; Each attempt gets a new promise and listener whose on-close feeds the same
                  ;; closed-signal, so a later drop of the new tunnel wakes this loop again.
                  (let [new-aid (promise)
                        {:keys [listener]} (create-tunnel-listener
                                             http-client local-port
                                             new-aid reactors
                                             :on-close (fn [_code _reason]
                                                         (.offer closed-signal true))
                                             :sitemap-fn sitemap-fn
                                             :agent-version agent-version)]
                    ;; join throws when the handshake fails, which is caught below and counted as a
                    ;; failed attempt.
                    (reset! current-tunnel-atom
                      (.join (.buildAsync (.newWebSocketBuilder http-client)
                               (URI/create reconnect-url) listener)))
                    ;; Success means the proxy sent agent-info within 5000 ms, not only that the
                    ;; socket opened.
                    (if-let [new-id (deref new-aid 5000 nil)]
                      (do (log/info logger (fn [] (print-str "Agent reconnected with id:" new-id)))
                          2000) ;; reset backoff on success
                      (do (log/warn logger "Reconnect: timed out waiting for agent-id, retrying")
                          (close-ws! @current-tunnel-atom 1000 "No agent-id")
                          ;; Putting a signal back makes the next take return at once, so the retry
                          ;; waits only for the doubled backoff.
                          (.offer closed-signal true) ;; re-trigger the loop
                          (min 60000 (* 2 backoff)))))
                  (catch Exception e
                    (log/warn logger (fn [] (print-str "Reconnect attempt failed:" (.getMessage e))))
                    (.offer closed-signal true) ;; re-trigger the loop
                    (min 60000 (* 2 backoff))))]
            ;; After a success the loop carries backoff 2000 back to take and blocks until the
            ;; tunnel closes again.
            (recur new-backoff)))))))

;;; =============================================================================
;;; CLJ: Entrypoint
;;; =============================================================================

(defn- make-entrypoint [sitemap-fn setup-fn]
  ;; Called once per local WebSocket connection, so each browser session boots its own AgentMain
  ;; with the ring request, the sitemap and setup-fn as server-side arguments.
  (fn [ring-req]
    ;; sitemap-fn is called inside e/server so it runs in the per-connection scope
    (e/boot-server {} AgentMain
      (e/server ring-req)
      ;; sitemap-fn runs for every connection, so redefined sitemaps take effect on the next
      ;; browser connection.
      (e/server (sitemap-fn))
      (e/server setup-fn))))

;;; =============================================================================
;;; CLJ: Public API
;;; =============================================================================

(defn connect!
  "Connect this JVM to a managed Hyperfiddle cloud proxy.

   Arguments:
     proxy-url  - WebSocket URL including the agent subdomain:
                    \"wss://demo.proxy.example/agent\"  ; requests id \"demo\"
                    \"ws://localhost:9090/agent\"       ; gets a random id
     sitemap-fn - 0-arg fn returning an HFQL sitemap map. Called on each browser
                  connection, so REPL-reloading demo namespaces takes effect on
                  page refresh without restarting the agent.
     setup-fn   - Multi-arity function for dependency injection (optional):
                    Zero-arity: returns static bindings map for root
                      (fn [] {#'*db* (d/db conn)})
                    N-arity: returns bindings for Inject route segments
                      (fn [db-name] {#'*db* (d/db (d/connect uri))})

   Returns a map:
     :agent-id   - The assigned agent ID
     :agent-url  - Full URL to open in browser (multiple browsers can share this)
     :local-port - The actual port of the local Electric server
     :sitemap    - HFQL sitemap for cloud session queries (merge into your navigator)
     :stop-fn    - Call to disconnect and clean up"
  ([proxy-url]
   ;; With only a URL, the sitemap is empty and setup-fn defaults further down.
   (connect! proxy-url (constantly {}) nil))
  ([proxy-url sitemap-fn]
   (connect! proxy-url sitemap-fn nil))
  ;; Keyword options: regional adds a bare-alias query parameter, and enrich-ring-req is passed to
  ;; the local server.
  ([proxy-url sitemap-fn setup-fn & {:keys [regional enrich-ring-req]}]
   ;; fn? is false for maps, so a static sitemap such as {} is wrapped with constantly and every
   ;; caller can invoke sitemap-fn with no arguments.
   (let [;; Support both static sitemap and dynamic sitemap-fn
         sitemap-fn (if (fn? sitemap-fn) sitemap-fn (constantly sitemap-fn))
         stopped? (atom false)
         closed-signal (LinkedBlockingQueue. 1) ;; bounded, idempotent signal
         ;; Normalize setup-fn to multi-arity function
         setup-fn (or setup-fn (constantly {})) ;; Default to zero-arity for no DI

         ;; Inject regional hint into proxy-url query params before parsing
         proxy-url (if regional
                     (str proxy-url (if (str/includes? proxy-url "?") "&" "?")
                       "bare-alias=" regional)
                     proxy-url)

         ;; Entrypoint takes sitemap-fn directly
         entrypoint (make-entrypoint sitemap-fn setup-fn)

         ;; 1. Parse proxy URL
         {:keys [scheme port base-host]} (parse-proxy-url proxy-url)

         ;; 2. Create shared reactor registry (used by local server AND tunnel listener)
         reactors (ConcurrentHashMap.)

         ;; Electric version (from electric-manifest.edn on the classpath)
         agent-version (when-let [r (io/resource "electric-manifest.edn")]
                         ;; agent-version is nil when electric-manifest.edn is not on the
                         ;; classpath, and then no v= parameter is sent.
                         (-> (slurp r) edn/read-string :hyperfiddle/electric-user-version))
         ;; Append version to tunnel URL
         ;; (reconnect-tunnel-url built later in promise-completed branch)
         tunnel-url (if agent-version
                      ;; Only the first connection uses tunnel-url; reconnects get v= through
                      ;; build-reconnect-url.
                      (str proxy-url (if (str/includes? proxy-url "?") "&" "?") "v=" agent-version)
                      proxy-url)

         ;; 3. Start local Electric server on random port (shared registry)
         [local-server actual-local-port] (start-local-electric-server!
                                            entrypoint reactors
                                            :enrich-ring-req enrich-ring-req)

         ;; 4. Connect tunnel WS to cloud proxy /agent (same shared registry)
         agent-id-promise (promise)
         http-client (HttpClient/newHttpClient)
         {:keys [listener]} (create-tunnel-listener http-client actual-local-port
                              agent-id-promise reactors
                              :on-close (fn [_code _reason]
                                          ;; offer on a full one-slot queue returns false without
                                          ;; blocking, so repeated closes leave a single pending
                                          ;; signal.
                                          (.offer closed-signal true))
                              :sitemap-fn sitemap-fn
                              :agent-version agent-version)
         tunnel-ws (.join (.buildAsync (.newWebSocketBuilder http-client)
                            ;; Blocks until the tunnel handshake finishes; a failed handshake
                            ;; throws out of connect!.
                            (URI/create tunnel-url) listener))
         ;; The tunnel now open: reconnect-loop! resets it to each new tunnel, stop-fn closes it.
         current-tunnel-atom (atom tunnel-ws)

         ;; Wait for agent-id
         agent-id (deref agent-id-promise 5000 nil)]

     ;; agent-id is nil when the proxy sent no agent-info within 5000 ms, which leads to the
     ;; ex-info below.
     (if agent-id
       (let [browser-scheme (if (= "wss" scheme) "https" "http")
             port-str (when (pos? port) (str ":" port))
             agent-url (str browser-scheme "://" agent-id "." base-host port-str)
             reconnect-tunnel-url (build-reconnect-url proxy-url agent-id agent-version)
             reconnect-thread (doto (Thread. ^Runnable #(reconnect-loop!
                                                          stopped? closed-signal
                                                          http-client actual-local-port
                                                          reactors reconnect-tunnel-url
                                                          sitemap-fn agent-version
                                                          current-tunnel-atom)
                                      "navigator-agent-reconnect")
                                ;; As a daemon, the reconnect thread does not keep the JVM alive on
                                ;; its own.
                                (.setDaemon true)
                                (.start))
             stop-fn (fn []
                       ;; stopped? is set before the interrupt and before the tunnel is closed, so
                       ;; the close signal this causes does not start a reconnect.
                       (reset! stopped? true)
                       (.interrupt reconnect-thread)
                       (log/info logger "Disconnecting navigator agent...")
                       (doseq [[_bsid local-ws] reactors]
                         (close-ws! local-ws 1000 "Agent stopping"))
                       (.clear reactors)
                       (close-ws! @current-tunnel-atom 1000 "Agent stopping")
                       ;; Failures while stopping the server or closing the client are ignored so
                       ;; the final log line is always reached.
                       (try (.stop local-server) (catch Exception _))
                       (try (.close http-client) (catch Exception _))
                       (log/info logger "Navigator agent disconnected."))]
         (log/info logger (fn [] (print-str "Agent connected:" agent-id agent-url)))
         {:agent-id agent-id
          :agent-url agent-url
          :local-port actual-local-port
          :stop-fn stop-fn})

       ;; agent-id promise not delivered in time: what connect! opened is closed first
       (do (close-ws! tunnel-ws 1000 "No agent-id")
           (try (.stop local-server) (catch Exception _))
           (try (.close http-client) (catch Exception _))
           (throw (ex-info "Timed out waiting for agent-id from cloud proxy"
                    {:proxy-url proxy-url})))))))

(defn disconnect!
  "Disconnect a previously connected navigator agent."
  [{:keys [stop-fn]}]
  ;; A map without :stop-fn is a no-op.
  (when stop-fn (stop-fn)))

;;; =============================================================================
;;; CLJ: Convenience for local dev
;;; =============================================================================

(defn serve!
  "Start a standalone Hyperfiddle app on localhost.
   Starts a cloud proxy, connects a single agent, and serves it on the given port.
   Browse to http://localhost:<port> to use the app.

   Requires Jetty 12 (Ring 1.11+). With Jetty 9, use `connect!` to connect to
   a remote cloud proxy instead.

   Arguments:
     sitemap-fn - 0-arg fn returning an HFQL sitemap map (see `connect!` docstring)
     setup-fn   - Multi-arity DI function (see `connect!` docstring), or nil
     opts       - {:port 8080}

   Returns a map with :server, :agent, and :stop-fn."
  [sitemap-fn setup-fn & {:keys [port] :or {port 8080}}]
  ;; Fails fast on Jetty 9, before any proxy or agent is started.
  (if-not (server-adapter/jetty12?)
    (throw (ex-info "serve! requires Jetty 12 (Ring 1.11+). With Jetty 9, use connect! to connect to a remote cloud proxy instead." {}))
    (do
      ;; Lazy-load cloud-proxy only when calling serve! (not required at ns level)
      (require 'hyperfiddle.cloud-proxy)
      (let [start-proxy! (resolve 'hyperfiddle.cloud-proxy/start-proxy!)
            stop-proxy! (resolve 'hyperfiddle.cloud-proxy/stop-proxy!)
            id "default" ;; use "default" as the agent ID so it matches bare localhost
            server (start-proxy! :port port :default id)
            agent (try (connect! (str "ws://localhost:" port "/agent?id=" id)
                         sitemap-fn setup-fn)
                       (catch Exception ex (stop-proxy! server) (throw ex)))
            url (format "http://localhost:%d" port)
            stop (fn []
                   (disconnect! agent)
                   (stop-proxy! server))]
        ;; The shutdown hook runs the same stop function on JVM exit: it disconnects the agent
        ;; first, then stops the proxy.
        (.addShutdownHook (Runtime/getRuntime) (Thread. ^Runnable stop))
        (println)
        (println (str "Open in browser: " url))
        (println)
        {:server server :agent agent :stop-fn stop :url url}))))

;;; =============================================================================
;;; REPL agent public API
;;; =============================================================================

;; Default proxy URL for REPL agents
(def ^:dynamic *default-proxy-url*
  "wss://index.proxy.example/agent")

(defn repl-agent!
  "Connect a REPL agent to the Hyperfiddle cloud proxy.
   Provides the fiddle index and user defs pages out of the box.

   Arguments:
     sitemap   - HFQL sitemap map, e.g. {} for defaults
     setup-fn  - Multi-arity DI function (see `connect!` docstring), e.g. #()

   Returns {:agent-url \"https://<id>.proxy.example\" :stop-fn (fn []) ...}
   or nil on connection failure (prints diagnostic)."
  [sitemap setup-fn]
  (try
    ;; *default-proxy-url* is dynamic, so callers can point at another proxy with binding.
    (let [result (connect! *default-proxy-url* sitemap setup-fn)]
      (println)
      (println (str "REPL agent: " (:agent-url result)))
      (println)
      result)
    ;; Any exception from connect!, such as the agent-id timeout or a failed handshake, is printed
    ;; and turned into a nil result.
    (catch Exception e
      (println (str "[repl-agent] Failed to connect: " (.getMessage e)))
      ;; Messages containing "Version mismatch" get extra hints about which artifact to use.
      (when (str/includes? (str (.getMessage e)) "Version mismatch")
        (println "[repl-agent] Local hyperfiddle-agent version doesn't match proxy.example production.")
        (println "[repl-agent] Ensure you are using the published Maven artifact, not :local overrides."))
      nil)))
