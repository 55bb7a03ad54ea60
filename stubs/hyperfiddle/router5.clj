;; Stand-in for hyperfiddle.router5, the reactive UI framework's router. The route is read from the
;; browser message's :path: "/" is [], "/a/b" is [a b], each segment an ednish-encoded EDN value.
(ns hyperfiddle.router5
  (:require [clojure.string :as str]
            [hyperfiddle.ednish :as ednish]
            [hyperfiddle.electric3 :as e]))

(def ^:dynamic route "the current route" [])

(defn HTML5-History [] {:path (:path e/-message "/")})

(defn -route [{:keys [path]}]
  (mapv ednish/decode (remove empty? (str/split (first (str/split (or path "/") #"\?")) #"/"))))

(defn encode "The path of a route." [route]
  (str "/" (str/join "/" (map ednish/encode route))))

(defmacro router [history & body]
  `(binding [route (-route ~history)] ~@body))
