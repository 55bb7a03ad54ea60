;; A Thunk holds a zero-argument function and a caching strategy. ::hard keeps the result once
;; computed, ::weak keeps it behind a WeakReference so the GC may drop it and the next force
;; recomputes it, and ::none recomputes on every force. Thunks are Functors and Comonads: fmap
;; and extend build new thunks of the same strategy without forcing anything.
(ns ^{:doc "Thunk — a suspended computation with a caching strategy.

   thunk*      :: Strategy → (() → a) → Thunk a
   thunk       :: body → Thunk a          (::hard, like delay)
   thunk?      :: any → Bool
   force-thunk :: Thunk a → a             (non-thunks pass through)

   Strategies:
     ::hard  compute once, keep the result (like clojure.core/delay)
     ::weak  compute once, keep the result until the GC reclaims it
     ::none  compute on every force, keep nothing

   Instances: Functor, Comonad (extract = force), IPending (realized?)."}
  hyperfiddle.ct.experiments.thunk
  (:require [hyperfiddle.ct.functor :refer [Functor]]
            [hyperfiddle.ct.comonad :refer [Comonad]]))

(declare thunk* force-thunk)

;; cache is a volatile holding nil (nothing cached), a box [value] for ::hard, or a WeakReference
;; to a box for ::weak. Boxing lets nil and false be cached like any other result.
(deftype Thunk [strategy f cache]
  clojure.lang.IPending
  (isRealized [_]
    (case strategy
      ::hard (some? @cache)
      ::weak (some? (some-> ^java.lang.ref.WeakReference @cache .get))
      false))

  Functor
  (-fmap [this g] (thunk* strategy #(g (force-thunk this))))

  Comonad
  (-extract [this] (force-thunk this))
  (-extend [this g] (thunk* strategy #(g this)))
  (-duplicate [this] (thunk* strategy (constantly this))))

(defn- run-thunk [^Thunk t]
  (let [f (.-f t) cache (.-cache t)]
    (case (.-strategy t)
      ::none (f)
      ::hard (or @cache (locking t (or @cache (vreset! cache [(f)]))))
      ::weak (let [get-box #(some-> ^java.lang.ref.WeakReference @cache .get)]
               (or (get-box)
                 (locking t
                   (or (get-box)
                     (let [box [(f)]]
                       (vreset! cache (java.lang.ref.WeakReference. box))
                       box))))))))

(defn thunk*
  "Suspend the zero-argument function f under strategy ::hard, ::weak or ::none."
  [strategy f]
  (assert (#{::hard ::weak ::none} strategy) (str "Unknown thunk strategy " strategy))
  (Thunk. strategy f (volatile! nil)))

(defmacro thunk
  "Suspend body as a ::hard thunk, computed at most once."
  [& body]
  `(thunk* ::hard (fn [] ~@body)))

(defn thunk? [x] (instance? Thunk x))

(defn force-thunk
  "Run a thunk and return its value. A thunk yielding a thunk is forced again, and a non-thunk
  is returned as is."
  [x]
  (if (thunk? x)
    (let [r (run-thunk x)]
      (recur (if (= ::none (.-strategy ^Thunk x)) r (first r))))
    x))
