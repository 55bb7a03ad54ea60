;; pair builds a MapEntry. fst, snd and swap read only by position, so they accept any indexed
;; value with two elements. swap always returns a fresh MapEntry, whatever kind of value it was
;; given.
(ns ^{:doc "Pair \u2014 the product type (a, b), represented as a MapEntry.
   https://hackage.haskell.org/package/base/docs/Data-Tuple.html

   A pair is a clojure.lang.MapEntry, so it is also a two-element vector: it
   prints as [a b], compares = to [a b], destructures, and gets the MapEntry
   instances of Functor (maps the second), Bifunctor and Bifoldable.
   fst and snd read by position, so a pair that lost its MapEntry class
   (with-meta turns it into a vector) still works."}
  hyperfiddle.ct.pair)

(defn pair
  "(,) :: a -> b -> (a, b)
   Build a pair."
  [a b] #?(:clj (clojure.lang.MapEntry/create a b) :cljs (MapEntry. a b nil)))

(defn pair?
  "True for a MapEntry."
  [x] (map-entry? x))

;; nth has no default here, so a value with fewer elements than the index needs throws rather than
;; returning nil.
(defn fst
  "fst :: (a, b) -> a
   https://hackage.haskell.org/package/base/docs/Data-Tuple.html#v:fst"
  [p] (nth p 0))

(defn snd
  "snd :: (a, b) -> b
   https://hackage.haskell.org/package/base/docs/Data-Tuple.html#v:snd"
  [p] (nth p 1))

(defn swap
  "swap :: (a, b) -> (b, a)
   https://hackage.haskell.org/package/base/docs/Data-Tuple.html#v:swap"
  [p] (pair (snd p) (fst p)))
