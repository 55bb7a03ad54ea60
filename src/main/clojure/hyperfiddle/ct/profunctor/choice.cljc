;; left' and right' forward to protocol methods. The function instance here builds a function over
;; Either values with either: it applies the wrapped function on its own branch and re-tags the
;; result. For example, ((right' inc) (right 1)) gives (right 2), while ((right' inc) (left :x))
;; gives (left :x) without calling inc.
(ns ^{:doc "Choice profunctor \u2014 passes the other branch of a sum (Either) through.
   https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Choice.html

   In Haskell: class Profunctor p => Choice p where
     left'  :: p a b -> p (Either a c) (Either b c)
     right' :: p a b -> p (Either c a) (Either c b)

   Choice is to sums what Strong is to products. A Prism focuses on one
   branch of a sum type:
     type Prism s t a b = forall p. Choice p => p a b -> p s t
   e.g. (fn [p] (dimap match (either id build) (right' p))), where match
   gives (right a) for a hit and (left t) for a miss. With p = Tagged, the
   input side is ignored and the prism only builds: review.

   Instances in this file: Function.
   Elsewhere: Tagged (profunctor/tagged.cljc)."}
  hyperfiddle.ct.profunctor.choice
  (:require [hyperfiddle.ct.either :refer [either left right]]))

(defprotocol Choice
  "https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Choice.html#t:Choice"
  (-left' [pab] "left' :: Choice p => p a b -> p (Either a c) (Either b c)")
  (-right' [pab] "right' :: Choice p => p a b -> p (Either c a) (Either c b)"))

(defn left'
  "left' :: Choice p => p a b -> p (Either a c) (Either b c)
   https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Choice.html#v:left-39-
   Act on the Left branch, pass a Right through unchanged."
  [pab] (-left' pab))

(defn right'
  "right' :: Choice p => p a b -> p (Either c a) (Either c b)
   https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Choice.html#v:right-39-
   Act on the Right branch, pass a Left through unchanged."
  [pab] (-right' pab))

;; The function runs only on its own branch; the other branch is rebuilt as is.
(extend-type #?(:clj clojure.lang.Fn :cljs function)
  Choice
  ;; (comp left f) re-wraps f's result as a Left, and right rebuilds a Right unchanged, so ((left'
  ;; inc) (left 1)) is (left 2).
  (-left' [f] (either (comp left f) right))
  ;; This mirrors left': left is the passthrough and f's result is re-wrapped with right.
  (-right' [f] (either left (comp right f))))
