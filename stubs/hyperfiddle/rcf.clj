;; Stand-in for the inline test library hyperfiddle.rcf (not served by any registry here).
;; `tests` expands to nothing unless tests are enabled (system property
;; hyperfiddle.rcf.enabled=true, or `enable!` before the namespaces load). When enabled, each
;; infix `a := b` becomes a counted assertion and `%` takes the next value given to `tap`.
(ns hyperfiddle.rcf
  (:import (java.util.concurrent LinkedBlockingQueue TimeUnit)))

(defonce ^:dynamic *enabled* (= "true" (System/getProperty "hyperfiddle.rcf.enabled")))
(defonce results (atom {:passed 0 :failed 0}))
(defonce ^:private taps (LinkedBlockingQueue.))

(defn enable! [] (alter-var-root #'*enabled* (constantly true)))

(defn tap [x] (.put ^LinkedBlockingQueue taps (if (nil? x) ::nil x)) x)

(def ^{:doc "Inside `tests`, stands for the next tapped value."} % ::outside-tests)

(defn take-tap! []
  (let [x (.poll ^LinkedBlockingQueue taps 1 TimeUnit/SECONDS)]
    (cond (nil? x) ::timeout (= ::nil x) nil :else x)))

(defn assert= [actual expected form]
  (if (= actual expected)
    (swap! results update :passed inc)
    (do (swap! results update :failed inc)
        (binding [*out* *err*]
          (println "FAIL in" (str *ns*) (pr-str form))
          (println "  expected:" (pr-str expected))
          (println "    actual:" (pr-str actual)))))
  actual)

(defn- rewrite [form]
  (cond
    (= '% form) `(take-tap!)
    (and (seq? form) (not= 'quote (first form)))
    (let [xs (vec form)
          xs (loop [out [] [x & more :as xs] xs]
               (cond (empty? xs) out
                     (= := (first more)) (recur (conj out `(assert= ~(rewrite x) ~(rewrite (second more)) '~(list x := (second more))))
                                                (drop 2 more))
                     :else (recur (conj out (rewrite x)) more)))]
      (with-meta (apply list xs) (meta form)))
    :else form))

(defmacro tests [& body]
  (when *enabled*
    (let [body (if (string? (first body)) (rest body) body)]
      `(try ~(rewrite (cons `do body)) nil
            (catch Throwable t#
              (swap! results update :failed inc)
              (binding [*out* *err*] (println "ERROR in" ~(str *ns*) (str t#))))))))
