(ns hyperfiddle.ct.hfql-ct-test
  (:refer-clojure :exclude [extend])
  (:require [clojure.test :refer [deftest is]]
            [hyperfiddle.ct.functor :refer [fmap]]
            [hyperfiddle.ct.comonad :refer [extract extend]]
            [hyperfiddle.ct.cofree :refer [cofree ->CofreeF ->CofreeT runCofreeT unwrap]]
            [hyperfiddle.ct.identity :refer [runIdentity]]
            [hyperfiddle.ct.pair :as p]
            [hyperfiddle.ct.maybe :as maybe]
            [hyperfiddle.ct.either :as either]
            [hyperfiddle.ct.store :refer [store seek pos]]
            [hyperfiddle.ct.state :refer [state runState]]
            [hyperfiddle.ct.pairing :refer [pair]]
            [hyperfiddle.ct.free :refer [runFreeT pure-f? free-f?]]
            [hyperfiddle.ct.zap :refer [dualize collect zapWith]]
            [hyperfiddle.ct.monad-reader :refer [reader local runReader]]
            [hyperfiddle.ct.optics :as optics]
            [hyperfiddle.ct.experiments.thunk :refer [thunk* force-thunk]]))

(deftest store-extract-extend-seek
  (let [w (store #(* 10 %) 1)
        w' (extend (fn [w] (+ (extract w) (pos w))) w)]
    (is (= 10 (extract w)))
    (is (= 30 (extract (seek 3 w))))
    ;; extend sees the Store focused at each position, so seeking after extend reads there.
    (is (= 11 (extract w')))
    (is (= 55 (extract (seek 5 w'))))))

(deftest thunk-strategies
  (let [n (atom 0)
        hard (thunk* :hyperfiddle.ct.experiments.thunk/hard #(swap! n inc))
        none (thunk* :hyperfiddle.ct.experiments.thunk/none #(swap! n inc))]
    (is (not (realized? hard)))
    (is (= [1 1] [(force-thunk hard) (force-thunk hard)]))
    (is (realized? hard))
    (is (= [2 3] [(force-thunk none) (force-thunk none)]))
    ;; fmap is lazy and forcing nests through thunk results
    (is (= 2 (force-thunk (fmap inc hard))))))

(deftest state-run-and-store-pairing
  (let [m (fmap keyword (state (fn [s] (p/pair (str "at" s) (+ s 3)))))]
    (is (= [:at1 4] (vec (runState m 1))))
    ;; the State runs from the Store's position and the Store is read where it stopped
    (is (= [40 :at1] (pair vector (store #(* 10 %) 1) m)))))

(deftest reader-local
  (let [r (fmap inc (reader :x))]
    (is (= 2 (runReader r {:x 1})))
    (is (= 11 (runReader (local #(update % :x * 10) r) {:x 1})))))

(defn- leaf [a] (cofree (->CofreeF a [])))

(deftest free-fold-and-zap
  (let [w (cofree (->CofreeF 1 [(leaf 2) (leaf 3)]))
        form (dualize w)
        layer (runIdentity (runFreeT form))]
    (is (free-f? layer))
    (is (every? pure-f? (map (comp runIdentity runFreeT) (.-fb layer))))
    ;; the branch's own value 1 is not in the form; fmap reaches every leaf
    (is (= [22 33] (zapWith + w (fmap #(* 10 %) form))))
    (let [w' (collect w (fmap #(* 10 %) form))]
      (is (= 1 (extract w')))
      (is (= [20 30] (map extract (unwrap w')))))))

(deftest cofree-over-store-zaps-with-free
  ;; a CofreeT over Store: node values read the Store position
  (let [node (fn node [s] (->CofreeT (store (fn [s] (->CofreeF s (if (< s 2) [(node (inc s))] []))) s)))
        w (node 0)
        form (dualize w)]
    ;; each branch level nests its children's results
    (is (= [[[:at 2]]] (zapWith (fn [a b] [b a]) w (fmap (constantly :at) form))))
    ;; collect keeps positions of the original Store
    (is (= 0 (pos (runCofreeT (collect w form)))))))

(deftest optics-lens-affine-traversal
  (let [_a (optics/lens :a #(assoc %1 :a %2))
        _x (optics/lens :x #(assoc %1 :x %2))
        _first (optics/affine #(if (seq %) (either/right (first %)) (either/left %))
                 #(assoc (vec %1) 0 %2))
        each (optics/traversal (fn [a->fb xs] (hyperfiddle.ct.traversable/traverse a->fb (vec xs))))]
    (is (= {:a {:x 2}} (optics/over (comp _a _x) inc {:a {:x 1}})))
    (is (= 1 (optics/view (comp _a _x) {:a {:x 1}})))
    (is (= [] (optics/set _first 9 [])))
    (is (= nil (maybe/from-maybe nil (optics/preview _first []))))
    (is (= [1 2 3] (optics/toListOf each [1 2 3])))
    (is (= [2 3 4] (optics/over each inc [1 2 3])))))
