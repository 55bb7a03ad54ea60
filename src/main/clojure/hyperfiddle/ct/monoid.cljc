;; Identity elements are looked up by type token. with-context binds a token and its specimen, and
;; mempty calls -mempty, which dispatches on whatever token is bound at that moment. A token with
;; no registered method, including nil, falls to the throwing default. The five built-in methods at
;; the bottom return literal empties, and mappend is just another name for <>.
(ns ^{:doc "Monoid \u2014 a Semigroup with an identity element.
   https://hackage.haskell.org/package/base/docs/Data-Monoid.html

   Laws:
     Left identity:  (<> (mempty) a) = a
     Right identity: (<> a (mempty)) = a

   mempty creates a value from nothing, and Clojure has no return-type
   inference, so mempty dispatches on *context*, a type token inferred from a
   specimen value by infer-monoidal-context. *context-value* keeps the specimen
   itself, for instances (Compose) whose mempty depends on more than the type.
   With no context bound, mempty throws. Same pattern as pure and
   ap/*context*. Foldable's foldMap of an empty structure calls (mempty).

   Instances in this file: Vector, Seq, String, Map, Set.
   Elsewhere: Predicate (contravariant.cljc), Compose (compose.cljc)."}
  hyperfiddle.ct.monoid
  (:require [hyperfiddle.ct.semigroup :refer [<>]]))

(def ^:dynamic *context*
  "Type token mempty dispatches on. Unbound (nil) outside a context."
  nil)

(def ^:dynamic *context-value*
  "The specimen value *context* was inferred from."
  nil)

(defprotocol Monoid
  "https://hackage.haskell.org/package/base/docs/Data-Monoid.html#t:Monoid
   Marker protocol: a type's mempty is a -mempty method registered for its
   type token, so this protocol has no methods.")

(defmulti infer-monoidal-context
  "Type token for a specimen value: its type, or the value itself if it is a class."
  ;; Dispatching on the specimen's type lets a library register its own token rule for one type,
  ;; while every other value takes :default.
  (fn [v] (type v)))

(defmethod infer-monoidal-context :default [v]
  ;; Passing a class gives that class as the token, so (with-context String ...) and (with-context
  ;; "abc" ...) both select String. type returns a :type metadata value in place of the class when
  ;; one is present.
  (if (class? v) v (type v)))

(defmulti -mempty
  "mempty dispatch on *context*; class tokens follow the class hierarchy."
  ;; There are no arguments, so the token is read from the dynamic var when -mempty is called. A
  ;; lazy seq realized after with-context has exited sees nil and throws.
  (fn [] *context*))

(defmethod -mempty :default []
  ;; This covers an unbound context and any type without a registered method, and the token goes
  ;; into the ex-data.
  (throw (ex-info (str "mempty: no monoid context for " (pr-str *context*)
                       ". Bind one with (with-context <specimen> ...).")
                  {:context *context*})))

(defmacro with-context
  "Evaluate body with the monoid context inferred from the specimen value v."
  [v & body]
  `(let [v# ~v]
     ;; The specimen is evaluated once, in the let above, and both vars are bound together, so
     ;; *context-value* is always the value the token was inferred from.
     (binding [*context* (infer-monoidal-context v#)
               *context-value* v#]
       ~@body)))

(defn mempty
  "mempty :: Monoid a => a
   https://hackage.haskell.org/package/base/docs/Data-Monoid.html#v:mempty
   Identity element of the monoid in *context*. Throws when none is bound."
  [] (-mempty))

(def ^{:doc "mappend :: Monoid a => a -> a -> a
   https://hackage.haskell.org/package/base/docs/Data-Monoid.html#v:mappend
   Same as <>."}
  mappend <>)

;; On the JVM the keys are interfaces, and multimethods match them with isa?, so any implementing
;; class, such as a subvec, reaches the vector method.
(defmethod -mempty #?(:clj clojure.lang.IPersistentVector :cljs PersistentVector) [] [])
;; A list or a lazy seq is an ISeq, so either one yields ().
(defmethod -mempty #?(:clj clojure.lang.ISeq :cljs ISeq) [] ())
(defmethod -mempty #?(:clj String :cljs js/String) [] "")
(defmethod -mempty #?(:clj clojure.lang.IPersistentMap :cljs PersistentArrayMap) [] {})
(defmethod -mempty #?(:clj clojure.lang.IPersistentSet :cljs PersistentHashSet) [] #{})
