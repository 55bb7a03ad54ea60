;; A Store pairs a read function with a position. extract reads at the position, seek moves the
;; position and keeps the read function, and extend rebuilds the read function so that each
;; position sees the Store focused there. Nothing is cached here: reading twice calls f twice.
(ns ^{:doc "Store — the comonad of a read function and a current position.
   https://hackage.haskell.org/package/comonad/docs/Control-Comonad-Store.html

   Store s a = (s → a, s)
     store   :: (s → a) → s → Store s a
     pos     :: Store s a → s
     peek    :: s → Store s a → a        read at another position
     seek    :: s → Store s a → Store s a  move the position
     extract :: Store s a → a            read at the current position

   Store pairs with State (see hyperfiddle.ct.pairing): a Store offers a value at
   every position, a State program picks one."}
  hyperfiddle.ct.store
  (:refer-clojure :exclude [peek])
  (:require [hyperfiddle.ct.functor :refer [Functor]]
            [hyperfiddle.ct.comonad :refer [Comonad]]))

(deftype Store [f s]
  Functor
  (-fmap [_ g] (Store. (comp g f) s))

  Comonad
  (-extract [_] (f s))
  ;; Each position s' now yields g of the Store seeked to s'.
  (-extend [_ g] (Store. (fn [s'] (g (Store. f s'))) s))
  (-duplicate [_] (Store. (fn [s'] (Store. f s')) s))

  Object
  (toString [_] (str "#Store[" (pr-str s) "]")))

(defmethod print-method Store [v ^java.io.Writer w]
  (.write w (.toString ^Object v)))

(defn store
  "store :: (s → a) → s → Store s a"
  [f s]
  (Store. f s))

(defn pos
  "pos :: Store s a → s"
  [^Store w]
  (.-s w))

(defn peek
  "peek :: s → Store s a → a. Read at position s without moving."
  [s ^Store w]
  ((.-f w) s))

(defn seek
  "seek :: s → Store s a → Store s a. Move the position to s."
  ([s] (partial seek s))
  ([s ^Store w] (Store. (.-f w) s)))
