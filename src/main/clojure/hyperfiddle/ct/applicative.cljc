;; Defines the Applicative protocol, its generic combinators, and instances for Clojure vectors,
;; seqs, sets, functions and delays. fapply dispatches through the protocol on the function-side
;; value, while pure is a multimethod dispatching on the dynamic *context*, which with-context
;; derives from a class, protocol or specimen. liftA2, *> and <* are built from fmap and fapply
;; alone, so they work with no context bound. Other namespaces register -pure methods keyed on
;; their own class or interface token.
(ns ^{:doc "Applicative \u2014 functors with lifting of multi-argument functions.
   https://hackage.haskell.org/package/base/docs/Control-Applicative.html

   In Haskell: class Functor f => Applicative f where
     pure  :: a -> f a
     (<*>) :: f (a -> b) -> f a -> f b

   Laws (in Clojure syntax, with a context bound for pure):
     Identity:     (fapply (pure identity) v) = v
     Homomorphism: (fapply (pure f) (pure x)) = (pure (f x))
     Interchange:  (fapply u (pure y)) = (fapply (pure #(% y)) u)

   Context machinery:
   fapply dispatches on its first argument, so it needs nothing extra. pure
   creates a value from nothing, and Clojure has no return-type inference, so
   pure dispatches on *context*, a type token: a class (clojure.lang.IPersistentVector,
   Identity, RoseTree ...) or a sum-type protocol (Either, Maybe), which
   infer-applicative-context turns into its interface class. *context-value*
   holds the specimen or token the context came from, for instances (Compose)
   whose pure needs more than a type. Monad reuses these vars (return = pure).
   Bind them with with-context, or as -bind implementations do, with binding.

   Instances in this file: Vector, Seq, Set (nondeterminism), Function
   (reader), Delay. Elsewhere: Either, Maybe, Identity, Const, RoseTree,
   Compose."}
  hyperfiddle.ct.applicative
  (:require [hyperfiddle.ct.functor :refer [Functor fmap]]
            [hyperfiddle.ct.clojure-helpers :refer [ensure-superclass!]]))

;; Read by the -pure dispatch function; set together with *context-value* by with-context.
(def ^:dynamic *context*
  "Type token pure dispatches on. Unbound (nil) outside a context."
  nil)

(def ^:dynamic *context-value*
  "The specimen value or token *context* was inferred from."
  nil)

(defprotocol Applicative
  "https://hackage.haskell.org/package/base/docs/Control-Applicative.html#t:Applicative
   Minimal complete definition: -fapply, plus a -pure method for the type token."
  (-fapply [ff fa] "<*> :: f (a -> b) -> f a -> f b"))

(ensure-superclass! Applicative Functor)

(defmulti infer-applicative-context
  "Type token for a specimen value, a class or a protocol.
   A class is its own token; a protocol (Either, Maybe) gives its interface
   class, which its constructors' classes implement; any other value gives its type."
  ;; Dispatching on type lets other namespaces add methods for their own specimen types; only
  ;; :default is defined here.
  (fn [v] (type v)))

(defmethod infer-applicative-context :default [v]
  (cond (class? v) v
        ;; Clojure protocols are maps carrying :on-interface, so (infer-applicative-context Either)
        ;; gives the interface class; a specimen [1 2] gives PersistentVector.
        (and (map? v) (:on-interface v)) (:on-interface v)
        :else (type v)))

(defmulti -pure
  "pure dispatch on *context*. Methods are registered per type token; class
   tokens follow the class hierarchy, so a PersistentVector context reaches the
   IPersistentVector method."
  ;; When nothing is bound the dispatch value is nil, which reaches :default.
  (fn [_a] *context*))

(defmethod -pure :default [_a]
  ;; Thrown when no context is bound or no method is registered for the bound token; the token goes
  ;; into the ex-data.
  (throw (ex-info (str "pure: no applicative context for " (pr-str *context*)
                       ". Bind one with (with-context <type> ...).")
                  {:context *context*})))

(defmacro with-context
  "Evaluate body with the applicative context inferred from ctx (a class,
   a protocol or a specimen value)."
  [ctx & body]
  `(let [v# ~ctx]
     ;; binding restores both vars when body exits, so a lazy result realized outside the body no
     ;; longer sees this context.
     (binding [*context* (infer-applicative-context v#)
               *context-value* v#]
       ~@body)))

(defn pure
  "pure :: Applicative f => a -> f a
   https://hackage.haskell.org/package/base/docs/Control-Applicative.html#v:pure
   One argument: uses the bound *context*. Two: ctx names the context."
  ([a] (-pure a))
  ;; The context is bound only for this one call.
  ([ctx a] (with-context ctx (-pure a))))

(defn fapply
  "<*> :: Applicative f => f (a -> b) -> f a -> f b
   https://hackage.haskell.org/package/base/docs/Control-Applicative.html#v:-60--42--62-
   Apply the function(s) in ff to the value(s) in fa."
  [ff fa] (-fapply ff fa))

(def ^{:doc "Alias for `fapply`."} <*> fapply)

(defn liftA2
  "liftA2 :: Applicative f => (a -> b -> c) -> f a -> f b -> f c
   https://hackage.haskell.org/package/base/docs/Control-Applicative.html#v:liftA2
   Lift a two-argument function: (fapply (fmap (fn [a] #(f a %)) fa) fb).
   Needs no context, since pure is not called."
  ([f] (fn [fa fb] (liftA2 f fa fb)))
  ;; Example: (liftA2 + [1 2] [10 20]): fmap gives two partial adders, and fapply then yields [11
  ;; 21 12 22].
  ([f fa fb] (fapply (fmap (fn [a] (fn [b] (f a b))) fa) fb)))

;; For vectors the right values repeat once per left element: (*> [1 2] [:a :b]) is [:a :b :a :b].
(defn *>
  "*> :: Applicative f => f a -> f b -> f b
   https://hackage.haskell.org/package/base/docs/Control-Applicative.html#v:-42--62-
   Sequence both effects, keep the right value."
  [fa fb] (liftA2 (fn [_ b] b) fa fb))

(defn <*
  "<* :: Applicative f => f a -> f b -> f a
   https://hackage.haskell.org/package/base/docs/Control-Applicative.html#v:-60--42-
   Sequence both effects, keep the left value."
  [fa fb] (liftA2 (fn [a _] a) fa fb))

;; ── Instances ────────────────────────────────────────────────────────────────

;; Every function in ff meets every value in fa, functions in the outer loop:
;; [inc dec] <*> [10 20] = [11 21 9 19].
(extend-type #?(:clj clojure.lang.IPersistentVector :cljs PersistentVector)
  Applicative
  ;; The result is an eager vector of (count ff) × (count fa) elements; an empty side gives [].
  (-fapply [ff fa] (into [] (for [f ff a fa] (f a)))))

(extend-type #?(:clj clojure.lang.ISeq :cljs ISeq)
  Applicative
  ;; The result is lazy, so the functions run only as the seq is realized.
  (-fapply [ff fa] (for [f ff a fa] (f a))))

#?(:clj (extend-type clojure.lang.PersistentList$EmptyList
          Applicative
          ;; With an empty function list the result is () whatever fa holds.
          (-fapply [_ff _fa] ())))

#?(:clj (extend-type clojure.lang.Cons
          Applicative
          (-fapply [ff fa] (for [f ff a fa] (f a)))))

;; (empty ff) keeps a sorted set sorted; equal results merge.
(extend-type #?(:clj clojure.lang.IPersistentSet :cljs IPersistentSet)
  Applicative
  ;; Example: (fapply #{inc dec} #{0 2}) computes 1, 3, -1, 1 and yields #{-1 1 3}.
  (-fapply [ff fa] (into (empty ff) (for [f ff a fa] (f a)))))

;; Reader: both functions see the same environment r.
(extend-type #?(:clj clojure.lang.Fn :cljs function)
  Applicative
  ;; Example: with ff = (fn [r] #(+ r %)) and fa = inc, the result applied to 5 is (+ 5 6) = 11.
  (-fapply [ff fa] (fn [r] ((ff r) (fa r)))))

;; Nothing is forced until the result is forced.
(extend-type #?(:clj clojure.lang.Delay :cljs Delay)
  Applicative
  ;; ff is forced before fa, and each delay computes at most once.
  (-fapply [ff fa] (delay ((force ff) (force fa)))))

(defmethod -pure #?(:clj clojure.lang.IPersistentVector :cljs PersistentVector) [a] [a])
(defmethod -pure #?(:clj clojure.lang.ISeq :cljs ISeq) [a] (list a))
(defmethod -pure #?(:clj clojure.lang.IPersistentSet :cljs IPersistentSet) [a] #{a})
;; pure for functions ignores the environment it is given.
(defmethod -pure #?(:clj clojure.lang.Fn :cljs function) [a] (constantly a))
(defmethod -pure #?(:clj clojure.lang.Delay :cljs Delay) [a] (delay a))
