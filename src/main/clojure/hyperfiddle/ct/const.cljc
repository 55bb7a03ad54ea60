;; Defines Const, a single-field type whose Functor and Contravariant maps return it unchanged,
;; whose Applicative and Semigroup combine held values with <>, and whose Bifunctor maps the held
;; value. getConst reads the value back. pure is registered under the Const class and builds
;; (mempty), so it needs the monoid's own context bound.
(ns ^{:doc "Const \u2014 a functor that holds a value and ignores its element type.
   https://hackage.haskell.org/package/base/docs/Data-Functor-Const.html

   In Haskell: newtype Const a b = Const { getConst :: a }

   The b parameter is phantom: fmap and contramap change nothing. The
   Applicative combines the held values with <>, and pure holds (mempty), so
   pure needs monoid/*context* bound as well as ap/*context* = Const.

   Why traverse with Const is foldMap:
     foldMap f = getConst \u2218 traverse (Const \u2218 f)
   traverse only ever combines effects with <*> (and pure for empty
   structures); in Const those are <> and mempty, and the rebuilt structure is
   never produced, so what is left is the monoidal summary of (f x) over the
   elements, in order. See traversable/foldMap-via-traverse.

   Instances: Functor, Contravariant, Applicative, Bifunctor, Semigroup.
   Foldable (always empty) is in foldable.cljc."}
  hyperfiddle.ct.const
  (:require [hyperfiddle.ct.functor :refer [Functor]]
            [hyperfiddle.ct.contravariant :refer [Contravariant]]
            [hyperfiddle.ct.applicative :as ap :refer [Applicative]]
            [hyperfiddle.ct.bifunctor :refer [Bifunctor]]
            [hyperfiddle.ct.semigroup :refer [Semigroup <>]]
            [hyperfiddle.ct.monoid :refer [mempty]]))

(deftype Const [v]
  Functor
  ;; The element type is phantom, so mapping returns this same instance and never calls f.
  (-fmap [this _f] this)
  Contravariant
  (-contramap [this _f] this)
  Applicative
  ;; The left held value comes first in <>, so a traversal's results combine in element order.
  (-fapply [_ fa] (Const. (<> v (.-v ^Const fa))))
  Bifunctor
  ;; Only f is applied; g would act on the phantom side and is ignored.
  (-bimap [_ f _g] (Const. (f v)))
  Semigroup
  (-<> [_ other] (Const. (<> v (.-v ^Const other))))
  Object
  (toString [_] (str "#Const[" (pr-str v) "]"))
  ;; The hash mixes the type symbol with the held value's hash, so equal Consts hash alike.
  (hashCode [_] (clojure.lang.Murmur3/mixCollHash (hash 'hyperfiddle.ct.const/Const) (hash v)))
  (equals [_ other] (and (instance? Const other) (= v (.-v ^Const other)))))

(defmethod print-method Const [v ^java.io.Writer w] (.write w (.toString ^Object v)))

;; Reads the field directly; any value other than a Const fails on the type hint.
(defn getConst
  "getConst :: Const a b -> a
   https://hackage.haskell.org/package/base/docs/Data-Functor-Const.html#v:getConst"
  [^Const c] (.-v c))

;; pure ignores its argument and holds the identity of the bound monoid.
(defmethod ap/-pure Const [_a] (->Const (mempty)))
