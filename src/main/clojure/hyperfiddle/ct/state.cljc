;; A State wraps a function from a state to a pair of a result and the next state. runState
;; applies it. The Functor instance maps the result and threads the state unchanged.
(ns ^{:doc "State — a computation reading and replacing a state.
   https://hackage.haskell.org/package/transformers/docs/Control-Monad-Trans-State-Lazy.html

   State s a = s → (a, s)
     state    :: (s → (a, s)) → State s a
     runState :: State s a → s → (a, s)

   State pairs with Store (see hyperfiddle.ct.pairing): run the State program
   from the Store's position, then read the Store where the program ended."}
  hyperfiddle.ct.state
  (:require [hyperfiddle.ct.functor :refer [Functor]]
            [hyperfiddle.ct.pair :refer [pair]]))

(deftype State [run]
  Functor
  (-fmap [_ f] (State. (fn [s] (let [[a s'] (run s)] (pair (f a) s'))))))

(defn state
  "state :: (s → (a, s)) → State s a"
  [f]
  (State. f))

(defn runState
  "runState :: State s a → s → (a, s)"
  ([m] (partial runState m))
  ([^State m s] ((.-run m) s)))
