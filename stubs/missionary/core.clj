;; Stand-in for missionary.core, the flow library under the reactive UI framework. Flows here are
;; plain (eager) sequences of values, so operators are the matching sequence functions.
(ns missionary.core
  (:refer-clojure :exclude [eduction]))

(defn eduction
  "Applies the transducer xf to the values of flow."
  [xf flow]
  (clojure.core/eduction xf flow))
