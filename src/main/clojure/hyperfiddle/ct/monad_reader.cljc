;; A Reader wraps a function of an environment. runReader applies it, and local runs it under a
;; rewritten environment. The Functor instance post-composes, so mapping never reads the env.
(ns ^{:doc "Reader — a computation reading a shared environment.
   https://hackage.haskell.org/package/mtl/docs/Control-Monad-Reader.html

   Reader r a = r → a
     reader    :: (r → a) → Reader r a
     runReader :: Reader r a → r → a
     local     :: (r → r') → Reader r' a → Reader r a

   A record rather than a bare fn, so Reader has its own Functor instance and
   reader values are not confused with other functions."}
  hyperfiddle.ct.monad-reader
  (:require [hyperfiddle.ct.functor :refer [Functor]]))

(defrecord Reader [run]
  Functor
  (-fmap [_ f] (Reader. (comp f run))))

(defn reader
  "reader :: (r → a) → Reader r a"
  [f]
  (->Reader f))

(defn runReader
  "runReader :: Reader r a → r → a"
  ([^Reader m] (.-run m))
  ([^Reader m r] ((.-run m) r)))

(defn local
  "local :: (r → r') → Reader r' a → Reader r a
  Run a Reader under the environment rewritten by f."
  ([f] (partial local f))
  ([f m] (->Reader (comp (runReader m) f))))
