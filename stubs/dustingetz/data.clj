;; Stand-in for the data helpers of the outside library dustingetz.data (not served by any
;; registry here): only the members this project calls.
(ns dustingetz.data)

(defn group-by-pred
  "Splits coll into [(items where pred holds) (the rest)], each in order."
  [pred coll]
  [(filter pred coll) (remove pred coll)])

(defn to-seq
  "A seq of the items of a collection (a map gives its entries); nil gives (). A value that is
  not a collection gives a seq of itself."
  [x]
  (if (seqable? x) (or (seq x) ()) (list x)))
