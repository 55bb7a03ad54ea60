;; Small helpers for Electric UI code: macros that snapshot lexical values or remount a body on
;; each new value, a guard that skips callbacks on nil input, a memoizing indexed view over a seq,
;; command interception over forms parsing, a blocking debug sleep, and a filter that drops empty
;; diffs from a flow.
(ns hyperfiddle.navigator6.utils
  (:refer-clojure :exclude [Delay])
  (:require [hyperfiddle.electric3 :as e]
            [hyperfiddle.electric-forms5 :as forms]
            [missionary.core :as m])
  #?(:clj (:import (java.util.concurrent.locks LockSupport))))

;; Rebinds each listed symbol to its e/Snapshot, so the body keeps the first value seen instead of
;; following later updates.
(defmacro freezing [lexical-syms & body]
  `(let [~@(interleave lexical-syms (map #(list `e/Snapshot %) lexical-syms))]
     ~@body))

;; Wrapping the value in a one-element vector keyed by identity makes e/for unmount the old branch
;; and mount a fresh one each time the value changes.
(defmacro rebooting [sym & body]
  `(e/for [~sym (e/diff-by identity (e/as-vec ~sym))]
     (let [~sym (e/Snapshot ~sym)]
       ~@body)))

(defmacro in [dom-node & body]
  `(binding [dom/node ~dom-node]
     ~@body))

(e/declare ^:dynamic *card-chrome*)

;; Calls f only when the first argument passes pred, with the extra args prepended: ((glitch-guard
;; some? + 1) 2 3) gives 6, and ((glitch-guard some? + 1) nil 3) gives nil.
(defn glitch-guard
  ([f] (glitch-guard some? f))
  ([pred f & as]
   (fn [b & bs]
     (when (pred b)
       (apply f (concat as [b] bs))))))

(defn run-with-bindings [bindings f & args]
  (with-bindings* bindings #(apply f args)))

(defn caching-nth
  "Returns f where (f i) ≈ (nth coll i) but caches prefix in a vector.
   After calling (f i):
   - any call to (f j) where j ≤ i will be 𝓞(1).
   - any call to (f j) where j > i will be O(∆(i, j)), which is still 𝓞(n),
     but on streamy collections the base case is j = i + 1, which will be 𝓞(1).
   Keeps only realized prefix + current tail. Same memory behavior as nth (i.e. will OOM accessing large N)."
  ([coll] (caching-nth coll ::not-found))
  ([coll not-found]
   (let [v-cache (volatile! [])
         s-cache (volatile! (seq coll))]
     (fn f
       ([i nf]
        (when (neg? i) (throw (new IndexOutOfBoundsException (str i))))
                                        ; Fill cache up through i using transients
        (let [need (- (inc i) (count @v-cache))]
          (when (pos? need)
            (loop [n need, s @s-cache, tv (transient @v-cache)]
              (cond
                (zero? n)
                (do (vreset! v-cache (persistent! tv))
                    (vreset! s-cache s))

                ;; When the seq runs out early, the cache keeps what was read and later
                ;; out-of-range calls return nf.
                (nil? s)
                (do (vreset! v-cache (persistent! tv))
                    (vreset! s-cache nil))

                :else
                (recur (dec n) (next s) (conj! tv (first s)))))))
                                        ; Return cached or not-found sentinel
        (let [v @v-cache]
          (if (< i (count v))
            (nth v (int i))
            nf)))
       ([i]
        (let [x (f i not-found)]
          ;; Only the default sentinel throws; a custom not-found given at construction is returned
          ;; as is.
          (if (identical? x ::not-found)
            (throw (new IndexOutOfBoundsException (str i)))
            x)))))))

; returns an e/fn that snapshots v when called
(e/defn Delay [v] (e/fn [] (e/Snapshot v)))

; applies F to commands named command-name, passes the others through
(e/defn InterceptCommand [command-name F commands]
  (forms/Parse (e/fn [[cmd & _ :as command]]
                 (e/Reconcile (if (= cmd command-name)
                                (F command)
                                command)))
    commands))

#?(:clj
   (defn ^:no-doc sleep-hard
     "Debugging utility. Pause for `ms` milliseconds. Ignores interrupts during the pause. Restores interrupt status afterwards."
     [^long ms]
     (let [deadline (+ (System/nanoTime) (* 1000000 ms))]
       (loop [interrupted? false]
         (let [remaining (- deadline (System/nanoTime))]
           (if (<= remaining 0)
             (when interrupted? (.interrupt (Thread/currentThread)))
             (do (LockSupport/parkNanos remaining)
                 (recur (or interrupted? (Thread/interrupted))))))))))

(defn -noempty [<x] (m/eduction (remove hyperfiddle.incseq/empty-diff?) <x))

(e/defn ^:no-doc Swallow-empty-diffs "Don't touch this" [x] (e/join (-noempty (e/pure x))))
