;; Stand-in for the logging library hyperfiddle.log (not served by any registry here).
;; A logger is its name; each level prints one line to stderr. A message is a string or a
;; 0-arg fn that builds it (called only when the level is on); error also takes a Throwable.
;; The level comes from the system property hyperfiddle.log.level (default info).
(ns hyperfiddle.log)

(def ^:private levels {:trace 0 :debug 1 :info 2 :warn 3 :error 4})

(def ^:private level (keyword (System/getProperty "hyperfiddle.log.level" "info")))

(defn get-logger* [name] name)

(defn- log! [lvl logger msg & [^Throwable e]]
  (when (>= (levels lvl) (levels level 2))
    (binding [*out* *err*]
      (println (str (.toUpperCase (name lvl)) " " logger " - " (if (fn? msg) (msg) msg)
                    (when e (str ": " e)))))))

(defn trace [logger msg] (log! :trace logger msg))
(defn debug [logger msg] (log! :debug logger msg))
(defn info [logger msg] (log! :info logger msg))
(defn warn [logger msg] (log! :warn logger msg))
(defn error ([logger msg] (log! :error logger msg)) ([logger msg e] (log! :error logger msg e)))
