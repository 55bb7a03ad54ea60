;; Defines the functor protocol, public curried wrappers around it, and two law-check predicates,
;; then extends the protocol to the collection, function and delay types of each platform. A call
;; goes from a wrapper such as fmap to -fmap, which dispatches on the structure's type. The
;; per-type code then rebuilds a value of the same kind, usually with the input's metadata. <$
;; first checks for a FunctorDiscard override and otherwise maps a constant function. All
;; extensions run when the namespace loads.
(ns ^{:doc "Functor \u2014 structure-preserving transformation.
   https://hackage.haskell.org/package/base/docs/Data-Functor.html

   In Haskell: class Functor f where
     fmap :: (a -> b) -> f a -> f b

   A Functor is a type constructor `f` that supports mapping a function over
   its contents without changing the structure. Lists, vectors, maps, sets,
   Maybe, Either, and functions are all Functors.

   Laws (in Clojure syntax):
     Identity:    (fmap identity fa) = fa
     Composition: (fmap (comp f g) fa) = (fmap f (fmap g fa))

   Identity says fmap must not alter structure \u2014 it won't add, remove, or
   reorder elements. Composition says mapping f\u2218g in one pass must equal
   mapping g then f in two passes.

   Relationship to the hierarchy:
     Functor \u2192 Applicative \u2192 Monad   (effectful computation chain)
     Functor \u2192 Comonad               (context extraction chain)
   Functor is the root \u2014 every Applicative, Monad, and Comonad is a Functor.
   Foldable does NOT require Functor (it discards structure rather than
   preserving it). Traversable requires both Functor and Foldable.

   MapEntry convention: fmap maps the VALUE only, leaving the key unchanged.
   This mirrors Haskell's Functor instance for (,) e \u2014 the first component
   is part of the structure, the second is the content.

   Function (reader) Functor: (fmap f g) = (comp f g). The 'structure' is
   the pending input; fmap transforms the output."}
  hyperfiddle.ct.functor
  (:require [hyperfiddle.rcf :refer [tests]]
            [hyperfiddle.ct.function :refer [const]]
            [hyperfiddle.ct.clojure-helpers :refer [curry]]))

(defprotocol Functor
  "https://hackage.haskell.org/package/base/docs/Data-Functor.html#t:Functor
   Structures whose contents can be mapped over while preserving shape.

   Laws:
     (fmap identity fa) = fa                          — identity
     (fmap (comp f g) fa) = (fmap f (fmap g fa))      — composition

   Minimal complete definition: -fmap."
  ;; The structure comes first so the protocol can dispatch on it; the public fmap swaps the
  ;; arguments into function-first order.
  (-fmap [fa a->b]
         "fmap :: Functor f => (a -> b) -> f a -> f b
     Map a function over every element in the structure."))

(defprotocol FunctorDiscard
  "https://hackage.haskell.org/package/base/docs/Data-Functor.html#v:-60--36-
   Optional performance override for <$.
   Default: (fmap (const a) fb). Override when the structure can short-circuit
   (e.g., non-empty sets collapse to a single element regardless of input size)."
  (-<$ [fb a] "<$ :: Functor f => a -> f b -> f a
               Replace every element in fb with a."))

;; The one-argument arity closes over the function and waits for the structure: ((fmap inc) [1 2])
;; calls (-fmap [1 2] inc) and gives [2 3].
(def ^{:arglists '(^{:curried true} [a->b...] [a->b fa])
       :doc "fmap :: Functor f => (a -> b) -> f a -> f b
   https://hackage.haskell.org/package/base/docs/Data-Functor.html#v:fmap
   Map a function over a functor.

  Curried – arities with ... return a fn expecting the remaining args."
       :curried true}
  fmap (fn ([a->b fa] (-fmap fa a->b)) ([a->b] (fn [fa] (fmap a->b fa)))))

;; satisfies? is checked on every call. For a set, (<$ 0 #{1 2 3}) takes the override and gives
;; #{0} without walking the three elements.
(def ^{:arglists '(^{:curried true} [a...] [a fb])
       :doc "<$ :: Functor f => a -> f b -> f a
   https://hackage.haskell.org/package/base/docs/Data-Functor.html#v:-60--36-
   Replace every element in fb with a, preserving structure.
   Uses FunctorDiscard override when available, otherwise (fmap (const a) fb).

  Curried – arities with ... return a fn expecting the remaining args."
       :curried true}
  <$ (fn ([a fb] (if (satisfies? FunctorDiscard fb) (-<$ fb a) (fmap (const a) fb))) ([a] (fn [fb] (<$ a fb)))))

(def ^{:arglists '(^{:curried true} [fa...] [fa b])
       :doc "$> :: Functor f => f a -> b -> f b
   https://hackage.haskell.org/package/base/docs/Data-Functor.html#v:-36--62-
   Flipped <$. Replace every element in fa with b.

  Curried – arities with ... return a fn expecting the remaining args."
       :curried true}
  $> (fn ([fa b] (<$ b fa)) ([fa] (fn [b] ($> fa b)))))

(def ^{:doc "Alias for `fmap`"} <$> fmap)

(def ^{:arglists '(^{:curried true} [fa...] [fa a->b])
       :doc "<&> :: Functor f => f a -> (a -> b) -> f b
   https://hackage.haskell.org/package/base/docs/Data-Functor.html#v:-60--38--62-
   Flipped fmap. Useful in threading: (-> fa (<&> f) (<&> g)).

  Curried – arities with ... return a fn expecting the remaining args."
       :curried true}
  <&> (fn ([fa a->b] (fmap a->b fa)) ([fa] (fn [a->b] (<&> fa a->b)))))

;; Each half is a curried fmap, so the structure is walked twice. (unzip [[1 :a] [2 :b]]) gives the
;; two-element vector [[1 2] [:a :b]].
(def ^{:doc
       "unzip :: Functor f => f (a, b) -> (f a, f b)
   Split a functor of pairs into a pair of functors.
   Generalization of Data.List.unzip to any Functor."}
  unzip (juxt (fmap first) (fmap second)))

#?(:clj
   ;; A partial application of <$, so (void [1 2]) gives [() ()].
   (def ^{:doc
          "void :: Functor f => f a -> f ()
   https://hackage.haskell.org/package/base/docs/Data-Functor.html#v:void
   Discard all values, replacing them with ().
   Note: Clojure's () is an empty list, not Haskell's unit type \u2014 see comment above."}
     void (<$ ())))

;; Both law checks compare with =, so they give meaningful answers for value types such as
;; collections.
(def ^{:arglists '([fa])
       :doc "Identity law: (fmap identity fa) = fa.
   Mapping identity must not change the structure or its elements."}
  identity-law (fn [fa] (= (fmap identity fa) fa)))

(def ^{:arglists '([f g fa])
       :doc "Composition law: (fmap (comp f g) fa) = (fmap f (fmap g fa)).
   One-pass fmap of composed functions = two-pass sequential fmap."}
  composition-law (fn [f g fa] (= (fmap (comp f g) fa) (fmap f (fmap g fa)))))

;; map is lazy, so infinite seqs are safe. Whatever seq type comes in, a lazy seq comes out,
;; carrying the input's metadata.
(defn- ^{:arglists '([fa a->b])} fmap-seq [fa a->b] (with-meta (map a->b fa) (meta fa)))

;; Sorted maps are rebuilt by assoc into (empty fa), which keeps their comparator and key order.
;; Keys never change, so the entry count stays the same.
(defn- ^{:arglists '([fa a->b])} fmap-map [fa a->b]
  #?(:cljs (reduce-kv (fn [acc k v] (assoc acc k (a->b v))) (empty fa) fa)
     :clj (if (sorted? fa)
            (with-meta (reduce-kv (fn [acc k v] (assoc acc k (a->b v))) (empty fa) fa) (meta fa))
            (update-vals fa a->b))))

;; into (empty fa) keeps the kind of set, including a sorted set's comparator. Mapped elements can
;; merge, so (fmap (const 1) #{1 2}) gives #{1}.
(defn- ^{:arglists '([fa a->b])} fmap-set [fa a->b] (into (empty fa) (map a->b) fa))

;; conj on a queue appends, so the FIFO order survives the copy.
(defn- ^{:arglists '([fa a->b])} fmap-queue [fa a->b] (into (empty fa) (map a->b) fa))

#?(:cljs
   ;; ClojureScript has no seq interface to extend, so each concrete seq and collection type is
   ;; listed one by one.
   (do
     (extend-type cljs.core/LazySeq Functor (-fmap [fa a->b] (fmap-seq fa a->b)))
     ;; An empty list has nothing to map and is returned as is.
     (extend-type cljs.core/EmptyList Functor (-fmap [fa _a->b] fa))
     (extend-type cljs.core/IndexedSeq Functor (-fmap [fa a->b] (fmap-seq fa a->b)))
     (extend-type cljs.core/RSeq Functor (-fmap [fa a->b] (fmap-seq fa a->b)))
     (extend-type cljs.core/List Functor (-fmap [fa a->b] (fmap-seq fa a->b)))
     (extend-type cljs.core/Cons Functor (-fmap [fa a->b] (fmap-seq fa a->b)))
     ;; Mapping over a function post-composes: ((fmap inc +) 1 2) gives 4.
     (extend-type function Functor (-fmap [fa f] (with-meta (comp f fa) (meta fa))))
     (extend-type cljs.core/PersistentHashSet Functor (-fmap [fa a->b] (fmap-set fa a->b)))
     (extend-type cljs.core/PersistentTreeSet Functor (-fmap [fa a->b] (fmap-set fa a->b)))
     ;; The key is kept and only the value is transformed.
     (extend-type cljs.core/MapEntry Functor (-fmap [fa a->b] (MapEntry. (key fa) (a->b (val fa)) nil)))
     (extend-type cljs.core/PersistentArrayMap Functor (-fmap [fa a->b] (fmap-map fa a->b)))
     (extend-type cljs.core/PersistentHashMap Functor (-fmap [fa a->b] (fmap-map fa a->b)))
     (extend-type cljs.core/PersistentTreeMap Functor (-fmap [fa a->b] (fmap-map fa a->b)))
     (extend-type cljs.core/PersistentVector Functor (-fmap [fa a->b] (with-meta (mapv a->b fa) (meta fa))))
     (extend-type cljs.core/ChunkedCons Functor (-fmap [fa a->b] (fmap-seq fa a->b)))
     (extend-type cljs.core/ChunkedSeq Functor (-fmap [fa a->b] (fmap-seq fa a->b)))
     (extend-type cljs.core/ES6Iterator Functor (-fmap [fa a->b] (fmap a->b (vec (es6-iterator-seq fa)))))
     ;; The new delay derefs the original only when it is itself dereferenced, so a->b runs lazily
     ;; and at most once.
     (extend-type cljs.core/Delay Functor (-fmap [fa a->b] (cljs.core/Delay. (fn [] (a->b @fa)) nil)))
     (extend-type cljs.core/PersistentQueue Functor (-fmap [fa a->b] (fmap-queue fa a->b)))
     ;; Conj into an emptied set of the same kind leaves just the one replacement element; an empty
     ;; set stays empty.
     (extend-type cljs.core/PersistentHashSet FunctorDiscard (-<$ [fb a] (if (seq fb) (conj (empty fb) a) fb)))
     (extend-type cljs.core/PersistentTreeSet FunctorDiscard (-<$ [fb a] (if (seq fb) (conj (empty fb) a) fb))))

   :clj
   ;; Protocol lookup tries a value's concrete class and its superclass chain before its
   ;; interfaces. So the class extensions below take precedence over the ISeq, vector and map
   ;; interface extensions.
   (do
     ;; Covers lists, lazy seqs and any other ISeq without a more specific extension.
     (extend clojure.lang.ISeq Functor {:-fmap (fn [fa a->b] (fmap-seq fa a->b))})
     ;; Keeps () as the same empty list instead of turning it into an empty lazy seq.
     (extend clojure.lang.PersistentList$EmptyList Functor {:-fmap (fn [fa _a->b] fa)})
     ;; Maps the head eagerly and defers the tail to a LazySeq. That tail calls fmap again, so it
     ;; dispatches on the tail's own type.
     (extend clojure.lang.Cons Functor {:-fmap (fn [fa a->b] (with-meta (cons (a->b (first fa)) (clojure.lang.LazySeq. (fn [] (fmap a->b (rest fa))))) (meta fa)))})
     (extend clojure.lang.Fn Functor {:-fmap (fn [fa f] (with-meta (comp f fa) (meta fa)))})
     (extend clojure.lang.IPersistentSet Functor {:-fmap (fn [fa a->b] (fmap-set fa a->b))})
     ;; Map entries are also vectors, so the superclass match here stops mapv from transforming the
     ;; key along with the value.
     (extend clojure.lang.AMapEntry Functor {:-fmap (fn [fa a->b] (clojure.lang.MapEntry/create (key fa) (a->b (val fa))))})
     (extend clojure.lang.IPersistentMap Functor {:-fmap (fn [fa a->b] (fmap-map fa a->b))})
     ;; mapv builds the result eagerly and keeps the input's metadata.
     (extend clojure.lang.IPersistentVector Functor {:-fmap (fn [fa a->b] (with-meta (mapv a->b fa) (meta fa)))})
     ;; force realises the original delay only when the new one is forced.
     (extend clojure.lang.Delay Functor {:-fmap (fn [fa a->b] (clojure.lang.Delay. (fn [] (a->b (force fa)))))})
     (extend clojure.lang.PersistentQueue Functor {:-fmap (fn [fa a->b] (fmap-queue fa a->b))})
     ;; The IPersistentSet interface covers both hash and sorted sets, and empty keeps a sorted
     ;; set's comparator. An empty set stays empty.
     (extend clojure.lang.IPersistentSet FunctorDiscard {:-<$ (fn [fb a] (if (seq fb) (conj (empty fb) a) fb))})))

;; Always false on ClojureScript, whatever x is.
(defn- queue? [x] #?(:clj (instance? clojure.lang.PersistentQueue x) :cljs false))
;; The platform's shared empty persistent queue.
(def ^:private empty-queue
  #?(:clj clojure.lang.PersistentQueue/EMPTY
     :cljs cljs.core/PersistentQueue.EMPTY))
