;; pair dispatches on the comonad side. A Store pairs with a State by running the State from the
;; Store's position and reading the Store where it stops, and with an Identity by reading at the
;; current position. An Identity comonad pairs with an Identity monad by unwrapping both.
(ns ^{:doc "Pairing — a comonad w and a monad m that annihilate each other.
   https://hackage.haskell.org/package/adjunctions/docs/Data-Functor-Zap.html

   pair :: (a → b → c) → w a → m b → c

   Instances:
     Store s ⋈ State s — run the State from (pos w), read the Store at the end state
     Store s ⋈ Identity — read the Store at its position
     Identity ⋈ Identity — unwrap both
   A comonad offers a value everywhere, the paired monad picks where to look.
   hyperfiddle.ct.zap lifts a pairing of layers to CofreeT ⋈ FreeT."}
  hyperfiddle.ct.pairing
  (:require [hyperfiddle.ct.comonad :refer [extract]]
            [hyperfiddle.ct.identity :refer [runIdentity]]
            [hyperfiddle.ct.state :refer [runState]]
            [hyperfiddle.ct.store :as store])
  (:import (hyperfiddle.ct.identity Identity)
           (hyperfiddle.ct.state State)
           (hyperfiddle.ct.store Store)))

(defprotocol Pairing
  (-pair [w f m] "pair with w first for dispatch."))

(extend-protocol Pairing
  Store
  (-pair [w f m]
    (if (instance? State m)
      (let [[b s'] (runState m (store/pos w))]
        (f (store/peek s' w) b))
      (f (extract w) (runIdentity m))))

  Identity
  (-pair [w f m] (f (runIdentity w) (runIdentity m))))

(defn pair
  "pair :: (a → b → c) → w a → m b → c"
  [f w m]
  (-pair w f m))
