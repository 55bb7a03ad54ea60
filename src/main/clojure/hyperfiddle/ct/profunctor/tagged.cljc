;; Holds one value in an immutable deftype, and every protocol method builds a new Tagged from that
;; stored field. Callers enter with tagged and leave with unTagged. In between, dimap and fmap
;; apply only the output function, left' and right' wrap the value as an Either branch, and closed
;; turns it into a constant function. Equality and hashing look only at the wrapped value.
(ns ^{:doc "Tagged \u2014 the phantom-input profunctor for injection/review.
   https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Types.html#t:Tagged

   In Haskell: newtype Tagged s b = Tagged { unTagged :: b }

   Tagged s b holds a value of type `b` and completely ignores `s`.
   The `s` parameter is phantom \u2014 it carries no data. This is the dual of
   Forget: where Forget extracts (read-only, ignores output), Tagged injects
   (write-only, ignores input).

   \u2500\u2500 Why Tagged exists \u2500\u2500
   Tagged is the witness profunctor for injection/review operations:
     review :: uses Tagged \u2014 inject a value back through a Prism
   When you instantiate an optic `p a b -> p s t` with `p = Tagged`:
   - dimap _ g (Tagged b) = Tagged (g b) \u2014 input mapping is ignored, output mapping applies
   - left' (Tagged b) = Tagged (Left b) \u2014 inject into the Left branch
   - closed (Tagged b) = Tagged (const b) \u2014 wrap in a constant function

   \u2500\u2500 Connection to Prism \u2500\u2500
   A Prism has two directions: match (extract via Forget) and construct (inject
   via Tagged). `review prism value` = `unTagged (prism (tagged value))`.

   \u2500\u2500 Comonad \u2500\u2500
   Tagged is a Comonad: extract = unTagged, duplicate = Tag inside another Tag.
   This is trivial because Tagged always has exactly one value.

   Instances in this file:
     Profunctor, Choice, Closed, Comonad, Functor.

   NOT implemented:
     Strong \u2014 impossible. first' (Tagged b) = Tagged (b, ???) \u2014 there's no
     value for the second component of the pair. Tagged can't produce a pair
     because it has no input to draw from. This is why you can't `review`
     through a Lens."}
  hyperfiddle.ct.profunctor.tagged
  (:refer-clojure :exclude [extend])
  (:require [hyperfiddle.ct.profunctor :refer [Profunctor]]
            [hyperfiddle.ct.profunctor.choice :refer [Choice left' right']]
            [hyperfiddle.ct.profunctor.closed :refer [Closed closed]]
            [hyperfiddle.ct.comonad :refer [Comonad extract duplicate extend]]
            [hyperfiddle.ct.functor :refer [Functor fmap]]
            [hyperfiddle.ct.either :refer [left right]]
            [hyperfiddle.ct.function :refer [id const]]
            [hyperfiddle.ct.clojure-helpers :refer [curry]]
            [hyperfiddle.rcf :refer [tests]]))

(declare ->Tagged)
(deftype Tagged [b]
  Object
  ;; Prints as "#", then the syntax-quoted Tagged symbol, then the value inside a one-element
  ;; vector, with no separator.
  (toString [_] (str "#" `Tagged [b]))
  ;; Mixes a fixed hash of the type symbol with the value's hash, so equal wrapped values give
  ;; equal hashes, which keeps this consistent with equals.
  (hashCode [_] (mix-collection-hash (hash `Tagged) (hash b)))
  (equals [_ other] (and (instance? Tagged other) (= b (.b ^Tagged other))))

  Closed
  ;; const ignores whatever it is called with: (closed (tagged 1)) unwraps to a function for which
  ;; (f 0) and (f 99) both return 1.
  (-closed [sbb]                                            ; sbb : Tagged s b  ->  sxy := Tagged (x -> s) (y -> b)
    (->Tagged (const b)))

  Choice
  (-right' [sbb]                                            ; sbb : Tagged s b  -> s+x ~> b+x
    (->Tagged (right b)))

  (-left' [sbb]                                             ; sbb : Tagged s b  -> x+s ~> x+b
    (->Tagged (left b)))

  Profunctor
  ;; _f is never called, because the stored value has no input to pre-compose with.
  (-dimap [pab _f g]
    (->Tagged (g b)))

  Functor
  (-fmap [_ f] (->Tagged (f b)))

  Comonad
  ;; f receives the whole Tagged, not b, and its result is wrapped again.
  (-extend [this f]
    (->Tagged (f this)))
  ;; Nests the instance, so (tagged 1) becomes a Tagged holding (tagged 1), and extract returns the
  ;; inner one.
  (-duplicate [this]
    (->Tagged this))
  (-extract [_]
    b))

;; Delegates to toString so the REPL prints the same text as str.
(defmethod print-method Tagged [v ^java.io.Writer w]
  (.write w (.toString ^Tagged v))
  nil)

(defn tagged
  "tagged :: b -> Tagged s b
   https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Types.html#t:Tagged
   Wrap a value into a Tagged profunctor with phantom input."
  [b] (->Tagged b))

(defn unTagged
  "unTagged :: Tagged s b -> b
   https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Types.html#t:Tagged
   Unwrap a Tagged value."
  [^Tagged t] (.-b t))

;; The atom case shows that closed hands back the very object it stored, which still derefs to 1.
(tests
  ((unTagged (closed (tagged 1))) 0) := 1
  @((unTagged (closed (tagged (atom 1)))) 0) := 1
  )
