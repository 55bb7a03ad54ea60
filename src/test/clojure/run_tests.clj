;; Test runner: loads every namespace under src/main/clojure with the inline `(tests ...)`
;; blocks enabled, then runs the clojure.test namespaces under src/test/clojure.
(require '[clojure.java.io :as io] '[clojure.string :as str] '[clojure.test :as t] 'hyperfiddle.rcf)
;; rcf is enabled before any namespace loads, so the inline tests run as their files load.
(hyperfiddle.rcf/enable!)

;; Turns each .clj/.cljc path under dir into a namespace symbol, e.g. hyperfiddle/cloud_proxy.clj
;; becomes hyperfiddle.cloud-proxy; run_tests itself is left out.
(defn- namespaces [dir]
  (let [root (io/file dir)]
    (->> (file-seq root)
         (filter #(re-find #"\.cljc?$" (.getName ^java.io.File %)))
         (map #(-> (str (.relativize (.toPath root) (.toPath ^java.io.File %)))
                   (str/replace #"\.cljc?$" "") (str/replace "/" ".") (str/replace "_" "-") symbol))
         (remove #{'run-tests})
         sort)))

(defn- root-cause [^Throwable t] (if-let [c (.getCause t)] (recur c) t))

;; Any load failure is caught, so one broken file does not stop the run; only failures come back,
;; as [ns root-cause message] pairs.
(defn- load-all [dir]
  (doall (for [ns (namespaces dir)
               :let [err (try (require ns) nil
                              (catch Throwable t (let [c (root-cause t)] (str (.getSimpleName (class c)) ": " (.getMessage c)))))]
               :when err]
           [ns err])))

(def not-loaded (load-all "src/main/clojure"))
(def not-loaded-tests (load-all "src/test/clojure"))

;; Only test namespaces that loaded are run; if there are none, test-result is nil and the counts
;; below fall back to 0.
(def test-result
  (let [nss (remove (set (map first not-loaded-tests)) (namespaces "src/test/clojure"))]
    (when (seq nss) (apply t/run-tests nss))))

(def not-loaded (concat not-loaded not-loaded-tests))

(doseq [[ns err] not-loaded]
  (println (str "not loaded: " ns " (" (first (str/split-lines (str err))) ")")))

;; Each namespace that failed to load counts as one failure, next to rcf's failures and
;; clojure.test's failures and errors.
(let [{:keys [passed failed]} @hyperfiddle.rcf/results
      passed (+ passed (:pass test-result 0))
      failed (+ failed (:fail test-result 0) (:error test-result 0) (count not-loaded))]
  (println (str passed " passed, " failed " failed"))
  (shutdown-agents)
  ;; The exit status is 0 only when nothing failed.
  (System/exit (if (zero? failed) 0 1)))
