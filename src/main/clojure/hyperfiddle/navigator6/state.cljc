;; Navigator state that outlives one render: the nesting depth of the current navigator level and
;; each arg kept by its key for the browser session, on the server.
(ns hyperfiddle.navigator6.state
  "Per-session navigator state.")

(def ^:dynamic *depth "Nesting depth of the current navigator level." 0)

(def ^:dynamic *storage "Atom {key value} of the browser session, bound by the navigator root." nil)

(defn restore-arg!
  "When the key changes, loads the value stored under k into !arg (nil when none).
   !restored holds the last restored key."
  [!restored !arg k]
  (when (not= k @!restored)
    (reset! !restored k)
    (remove-watch !arg ::persist)
    (reset! !arg (some-> *storage deref (get k)))))

(defn persist-arg!
  "Stores every new value of !arg under k."
  [!arg k]
  (when-let [storage *storage]
    (add-watch !arg ::persist (fn [_ _ _ v] (swap! storage assoc k v)))))
