;; Helpers shared by the interpreter and the public API.
(ns hyperfiddle.hfql2.utils
  "Metadata helpers for HFQL values.")

(defn has-meta?
  "True if `x` can carry Clojure metadata."
  [x]
  (instance? clojure.lang.IMeta x))

(defn original-object
  "The object a datafied value was made from (clojure.datafy keeps it under ::obj
  metadata), or `x` itself."
  [x]
  (if-some [o (when (has-meta? x) (get (meta x) :clojure.datafy/obj))]
    o
    x))
