;; Holds plain-function helpers: identity, constant functions, argument flipping, composition and
;; application, plus a one-slot cache and a wrapper that reinstates a captured binding frame.
;; memoize-1 keeps its last argument and result in an atom, and capturing swaps the thread's
;; binding frame in around the call and restores it afterwards.
(ns ^{:doc "Function \u2014 Data.Function combinators for plain Clojure functions.
   https://hackage.haskell.org/package/base/docs/Data-Function.html

   id, const, flip, dot (composition) and $ (application) mirror the Haskell
   Prelude. memoize-1 and capturing are Clojure-side helpers: a one-slot cache
   and a binding-frame capture for lazily realized work."}
  hyperfiddle.ct.function)

(defn id
  "id :: a -> a
   https://hackage.haskell.org/package/base/docs/Data-Function.html#v:id"
  [a] a)

;; The result takes any number of arguments, including none.
(defn const
  "const :: a -> b -> a
   https://hackage.haskell.org/package/base/docs/Data-Function.html#v:const
   Returns a function that ignores its arguments and returns a."
  [a] (fn [& _] a))

(defn flip
  "flip :: (a -> b -> c) -> b -> a -> c
   https://hackage.haskell.org/package/base/docs/Data-Function.html#v:flip
   Swap the first two arguments of a two-argument function.
   The one-argument arity of the result waits for the second argument."
  [f]
  (fn
    ;; Example: ((flip -) 1 10) is (- 10 1) = 9, and ((flip -) 1) applied to 10 is also 9.
    ([b] (fn [a] (f a b)))
    ([b a] (f a b))))

;; With no functions, comp returns identity.
(defn dot
  "(.) :: (b -> c) -> (a -> b) -> a -> c
   https://hackage.haskell.org/package/base/docs/Data-Function.html#v:.
   Function composition, right to left (comp)."
  [& fs] (apply comp fs))

(defn $
  "($) :: (a -> b) -> a -> b
   https://hackage.haskell.org/package/base/docs/Data-Function.html#v:-36-
   Function application."
  [f a] (f a))

(defn memoize-1
  "Cache the last call of a one-argument f: f reruns only when the argument
   is not = to the previous one. Unlike memoize, the cache holds one entry."
  [f]
  ;; The atom starts nil, so the first call always runs f.
  (let [!last (atom nil)]
    (fn [a]
      ;; The cache is a [arg result] pair, replaced whole, so a concurrent caller sees a consistent
      ;; pair or recomputes.
      (let [[a' b :as hit] @!last]
        ;; hit is a vector, so a cached nil or false result still counts as a hit.
        (if (and hit (= a a'))
          b
          (let [b (f a)]
            ;; Calls with different arguments overwrite each other; the last reset! stays cached.
            (reset! !last [a b])
            b))))))

(defn capturing
  "Wrap f so that it runs under the thread binding frame current when capturing
   was called, not the one current when f is eventually called. Lets lazy seqs
   realized later see the dynamic bindings of where they were built.
   On ClojureScript, returns f."
  [f]
  #?(:clj (let [frame (clojure.lang.Var/getThreadBindingFrame)]
            (fn [& args]
              (let [outer (clojure.lang.Var/getThreadBindingFrame)]
                (clojure.lang.Var/resetThreadBindingFrame frame)
                (try (apply f args)
                     ;; finally restores the caller's frame even when f throws, so its bindings are
                     ;; never left replaced.
                     (finally (clojure.lang.Var/resetThreadBindingFrame outer))))))
     :cljs f))
