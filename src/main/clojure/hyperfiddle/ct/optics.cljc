;; An optic is a function from a "focus handler" to a "whole handler", so optics compose with
;; comp, outermost first. Two handlers exist: a plain function a → b, used by over and set, and a
;; Forget wrapping a → [r], used by view, preview and toListOf to collect foci left to right. Each
;; optic constructor checks which one it was given. Traversals are written van Laarhoven style
;; against the ambient applicative, and run here in Identity.
(ns ^{:doc "Optics — composable getters and setters.
   https://hackage.haskell.org/package/lens/docs/Control-Lens.html

   Optic s t a b = p a b → p s t     composition is clojure.core/comp
     lens      :: (s → a) → (s → b → t) → Lens s t a b
     affine    :: (s → Either t a) → (s → b → t) → AffineTraversal s t a b
                  (Right a: focus found, Left t: no focus, whole unchanged)
     traversal :: (∀f. Applicative f ⇒ (a → f b) → s → f t) → Traversal s t a b

   Running an optic:
     view     :: Optic → s → a          first focus, nil when none
     preview  :: Optic → s → Maybe a    first focus as Just, else Nothing
     toListOf :: Optic → s → [a]        every focus, left to right
     over     :: Optic → (a → b) → s → t
     set      :: Optic → b → s → t

   Field1 / Field2: types offering a lens onto their first / second field,
   reached with _field1 / _field2. An instance implements either spelling of
   the method (__1 or _field1, __2 or _field2)."}
  hyperfiddle.ct.optics
  (:refer-clojure :exclude [set])
  (:require [hyperfiddle.ct.applicative :as ap]
            [hyperfiddle.ct.either :as either]
            [hyperfiddle.ct.maybe :as maybe]
            [hyperfiddle.ct.identity :refer [->Identity runIdentity]])
  (:import (hyperfiddle.ct.identity Identity)))

;; The read handler: run maps a focus to the vector of results it contributes.
(deftype Forget [run])

(defn- forget? [p] (instance? Forget p))

(defn lens
  "lens :: (s → a) → (s → b → t) → Lens s t a b"
  [getter setter]
  (fn [p]
    (if (forget? p)
      (Forget. (comp (.-run ^Forget p) getter))
      (fn [s] (setter s (p (getter s)))))))

(defn affine
  "affine :: (s → Either t a) → (s → b → t) → AffineTraversal s t a b"
  [getter setter]
  (fn [p]
    (if (forget? p)
      (Forget. (fn [s] (either/either (constantly []) (.-run ^Forget p) (getter s))))
      (fn [s] (either/either identity #(setter s (p %)) (getter s))))))

(defn- run-identity [traverse-fn a->b s]
  (ap/with-context Identity
    (runIdentity (traverse-fn (comp ->Identity a->b) s))))

(defn traversal
  "traversal :: ((a → f b) → s → f t) → Traversal s t a b
  traverse-fn is van Laarhoven: it may call pure from the ambient applicative."
  [traverse-fn]
  (fn [p]
    (if (forget? p)
      ;; Foci are collected as the Identity traversal visits them; doall realizes a lazy result
      ;; so every focus is visited before the collection is read.
      (Forget. (fn [s]
                 (let [acc (volatile! [])]
                   (doall (run-identity traverse-fn
                            (fn [a] (vswap! acc into ((.-run ^Forget p) a)) a)
                            s))
                   @acc)))
      (fn [s] (run-identity traverse-fn p s)))))

(defn toListOf
  "toListOf :: Optic → s → [a]"
  [optic s]
  ((.-run ^Forget (optic (Forget. vector))) s))

(defn view
  "view :: Optic → s → a"
  [optic s]
  (first (toListOf optic s)))

(defn preview
  "preview :: Optic → s → Maybe a"
  [optic s]
  (let [xs (toListOf optic s)]
    (if (seq xs)
      (maybe/just (first xs))
      maybe/nothing)))

(defn over
  "over :: Optic → (a → b) → s → t"
  [optic f s]
  ((optic f) s))

(defn set
  "set :: Optic → b → s → t"
  [optic b s]
  (over optic (constantly b) s))

(defprotocol Field1
  (-_1 [s] "Lens onto the first field, spelled __1 in instances.")
  (-field1 [s] "Lens onto the first field, spelled _field1 in instances."))

(defprotocol Field2
  (-_2 [s] "Lens onto the second field, spelled __2 in instances.")
  (-field2 [s] "Lens onto the second field, spelled _field2 in instances."))

;; An instance implements one spelling; calling the other one throws AbstractMethodError.
(defn _field1 [s] (try (-field1 s) (catch AbstractMethodError _ (-_1 s))))
(defn _field2 [s] (try (-field2 s) (catch AbstractMethodError _ (-_2 s))))
