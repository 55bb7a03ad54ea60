;; dualize turns a CofreeT into a FreeT of the same shape: childless nodes become PureF leaves
;; holding the node's value, other nodes become FreeF branches, and metadata is copied at every
;; level. collect goes back, using the original CofreeT as the shape witness, and zapWith walks a
;; CofreeT and a FreeT together. All three recurse through lazy map, so only what is read runs.
(ns ^{:doc "Zap — the CofreeT ⋈ FreeT duality, built on a pairing of their layers.
   https://hackage.haskell.org/package/free/docs/Control-Comonad-Cofree.html
   (Kmett, \"Cofree comonads and the expression problem\")

   dualize :: CofreeT f w a → FreeT f Identity a
     a node's value AND children become a value (leaf) OR children (branch).
   collect :: CofreeT f w a → FreeT f m a → CofreeT f w a
     leaves take the FreeT's values, branches keep their own value; positions
     of the underlying comonad are kept.
   zapWith :: (a → b → c) → CofreeT f w a → FreeT f m b → c | [..]
     f meets each FreeT leaf with the CofreeT value at the same place; a
     branch yields the lazy seq of its children's results.

   The layers meet through hyperfiddle.ct.pairing/pair (Store ⋈ State/Identity,
   Identity ⋈ Identity). hyperfiddle.hfql2.forms specializes dualize/collect to
   HFQL queries (editable/navigable)."}
  hyperfiddle.ct.zap
  (:require [hyperfiddle.ct.functor :refer [fmap]]
            [hyperfiddle.ct.comonad :refer [extract]]
            [hyperfiddle.ct.cofree :refer [runCofreeT ->CofreeT ->CofreeF headF tailF]]
            [hyperfiddle.ct.free :refer [pure-f? runFreeT ->FreeT ->PureF ->FreeF]]
            [hyperfiddle.ct.identity :refer [->Identity]]
            [hyperfiddle.ct.pairing :refer [pair]])
  (:import (hyperfiddle.ct.identity Identity)
           (hyperfiddle.ct.free PureF FreeF)))

(defn dualize
  "dualize :: CofreeT f w a → FreeT f Identity a"
  [w]
  (let [cf (extract (runCofreeT w))
        cs (tailF cf)]
    (->FreeT (->Identity (if (empty? cs)
                           (->PureF (headF cf))
                           (->FreeF (map dualize cs))))
      Identity
      (meta w))))

(defn collect
  "collect :: CofreeT f w a → FreeT f m a → CofreeT f w a"
  [w freeT]
  (let [inner (runCofreeT w)
        ff (pair (fn [_cf ff] ff) inner (runFreeT freeT))]
    (->CofreeT
      (fmap (fn [cf]
              (if (pure-f? ff)
                (->CofreeF (.-a ^PureF ff) [])
                (->CofreeF (headF cf) (map collect (tailF cf) (.-fb ^FreeF ff)))))
        inner))))

(defn zapWith
  "zapWith :: (a → b → c) → CofreeT f w a → FreeT f m b → c"
  [f w freeT]
  (pair (fn [cf ff]
          (if (pure-f? ff)
            (f (headF cf) (.-a ^PureF ff))
            (map (partial zapWith f) (tailF cf) (.-fb ^FreeF ff))))
    (runCofreeT w)
    (runFreeT freeT)))
