;; Extension points of HFQL: object identity, resolution of symbolic identities back into
;; objects, and the datafy/nav pair the interpreter runs on every computed value.
(ns hyperfiddle.hfql2.protocols
  "HFQL extension points."
  (:require [clojure.datafy :as datafy]))

(defprotocol Identifiable
  :extend-via-metadata true
  (-identify [o] "A symbolic form naming `o`, e.g. `(user/find-user 42)`, or nil."))

(defmulti -hfql-resolve
  "Turn a symbolic identity form back into its object. Dispatches on the form's head symbol."
  first)

(defn datafy
  "Datafy a computed value (clojure.datafy), keeping the original object in metadata."
  [x]
  (datafy/datafy x))

(defn nav
  "Navigate from `coll` by `k` to `v` (clojure.datafy)."
  [coll k v]
  (datafy/nav coll k v))
