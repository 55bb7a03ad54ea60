;; Stand-in for hyperfiddle.electric-dom3, the reactive UI framework's DOM library. Elements are
;; added to an HTML tree under the dynamic `node`; electric3/boot-server serializes the tree.
(ns hyperfiddle.electric-dom3
  (:refer-clojure :exclude [time])
  (:require [clojure.string :as str]
            [hyperfiddle.electric3 :as e]))

(def ^:dynamic node "the element being rendered into" nil)

(defn -element [tag f]
  (let [n (e/-append! node (e/-node tag))]
    (binding [node n] (f))))

(defmacro ^:private defelements [& tags]
  `(do ~@(for [t tags]
           `(defmacro ~t [& body#] `(-element ~~(name t) (fn [] ~@body#))))))

(defelements a b button code dd details div dl dt em fieldset footer form h1 h2 h3 h4 header input
  label legend li main nav ol option p pre section select small span strong summary table tbody td
  textarea tfoot th thead tr ul br hr img)

(defn- attr-value [k v]
  (cond (and (= :class k) (coll? v)) (str/join " " (remove nil? v))
        (map? v) (apply str (map (fn [[sk sv]] (str (name sk) ":" sv ";")) v))
        (true? v) true
        :else (str v)))

(defn props
  "Sets attributes of the current element; nil or false removes one."
  [m]
  (doseq [[k v] m]
    (if (or (nil? v) (false? v))
      (.remove ^java.util.Map (:attrs node) (name k))
      (.put ^java.util.Map (:attrs node) (name k) (attr-value k v)))))

(defn text
  "Adds the text of xs (escaped at serialization)."
  [& xs]
  (e/-append! node (apply str xs))
  nil)
