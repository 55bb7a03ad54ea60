;; closed forwards to the protocol. For a plain function f, it returns a function that
;; post-composes f onto any function it is given. For example, ((closed inc) count) is a function
;; that, applied to [1 2 3], gives (inc 3) = 4.
(ns ^{:doc "Closed profunctor \u2014 lifts through a function argument (exponential).
   https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Closed.html

   In Haskell: class Profunctor p => Closed p where
     closed :: p a b -> p (x -> a) (x -> b)

   Closed is to functions what Strong is to pairs: the x -> part is carried
   through untouched. It is the constraint of a Grate.

   Instances in this file: Function (closed f = post-compose f).
   Elsewhere: Tagged (profunctor/tagged.cljc)."}
  hyperfiddle.ct.profunctor.closed)

(defprotocol Closed
  "https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Closed.html#t:Closed"
  (-closed [pab] "closed :: Closed p => p a b -> p (x -> a) (x -> b)"))

(defn closed
  "closed :: Closed p => p a b -> p (x -> a) (x -> b)
   https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Closed.html#v:closed"
  [pab] (-closed pab))

;; (closed f) takes g : x -> a and returns x -> b, i.e. f after g.
(extend-type #?(:clj clojure.lang.Fn :cljs function)
  Closed
  ;; The argument x is never inspected by f; it flows straight into g.
  (-closed [f] (fn [g] (comp f g))))
