;; Defines the Strong protocol, which lifts a mapping so that it works on one slot of a MapEntry
;; pair and carries the other slot through unchanged. The public first' and second' wrappers check
;; that the value satisfies the protocol and call the matching protocol method. When that method
;; returns nil, they call the opposite method instead and wrap its result in dimap swap swap. Plain
;; functions get both methods directly. Boolean law predicates and rcf tests check the Function
;; instance against concrete pairs.
(ns ^{:doc "Strong profunctor \u2014 passes extra context through a product (pair).
   https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Strong.html

   In Haskell: class Profunctor p => Strong p where
     first'  :: p a b -> p (a, c) (b, c)
     second' :: p a b -> p (c, a) (c, b)

   Strong lets a profunctor operate on one component of a product while
   carrying the other component unchanged. `first'` focuses on the first
   component; `second'` focuses on the second.

   \u2500\u2500 Connection to Lens \u2500\u2500
   A Lens focuses on one part of a product type (a record field, a tuple
   component). The profunctor encoding of a Lens is:
     type Lens s t a b = forall p. Strong p => p a b -> p s t
   The `first'` operation is what makes this work: a Lens decomposes s into
   (a, rest), applies the profunctor to a, then reassembles (b, rest) into t.

   \u2500\u2500 Product representation \u2500\u2500
   Products are MapEntry (Clojure's built-in pair type), same as pair.cljc.
   `first'` produces a profunctor over MapEntry where the key is the focus
   and the value is the carried context (and vice versa for `second'`).

   Laws (in Clojure syntax):
     ;; first' preserving: extracting from first' gives the same as extracting then applying
     (lmap fst (first' pab))                    = (rmap fst pab)           \u2014 via test inputs
     ;; second' preserving (symmetric):
     (lmap snd (second' pab))                   = (rmap snd pab)
     ;; first' distributes over dimap on the untouched component:
     (dimap (bf/second f) (bf/second f) (first' pab)) = (first' pab)      \u2014 where bf/second maps the val
     ;; first' associativity (nesting):
     (first' (first' pab))                      = (dimap assoc unassoc (first' pab))

   Minimal complete definition: first' OR second'.
     - second' = dimap swap swap . first'
     - first'  = dimap swap swap . second'

   Instances defined in this file:
     Function \u2014 the canonical Strong profunctor (operates on one component of a pair).

   Instances defined elsewhere:
     Forget  \u2014 extract from first component.    (profunctor/forget.cljc)
     Star    \u2014 effectful map on first component. (profunctor/star.cljc)"}
  hyperfiddle.ct.profunctor.strong
  (:require [hyperfiddle.ct.profunctor :as p :refer [Profunctor dimap lmap rmap]]
            [hyperfiddle.ct.pair :refer [pair fst snd swap]]
            [hyperfiddle.ct.function :refer [id]]
            [hyperfiddle.ct.clojure-helpers :refer [curry]]
            [hyperfiddle.rcf :refer [tests]]))

;; An implementation may return nil from one method to make the wrappers derive it from the other
;; method, so that method must return a real value.
(defprotocol Strong
  "https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Strong.html#t:Strong
   Profunctors that can pass extra context through a product (pair).

   Laws:
     (lmap fst (first' pab))              = (rmap fst pab)
     (first' (first' pab)) input          = (dimap assoc unassoc (first' pab)) input

   Superclass: Profunctor.
   Minimal complete definition: -first' OR -second'."
  (-first' [pab] "first' :: Strong p => p a b -> p (a, c) (b, c)
     Focus on the first component of a pair, carrying the second unchanged.")
  (-second' [pab] "second' :: Strong p => p a b -> p (c, a) (c, b)
     Focus on the second component of a pair, carrying the first unchanged."))

; https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Strong.html#v:first-39-
(defn first'
  "first' :: Strong p => p a b -> p (a, c) (b, c)
   https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Strong.html#v:first-39-
   Focus on the first component of a pair, carrying the second unchanged.
   If only -second' is implemented, derives via: dimap swap swap (second' pab)."
  [pab]
  ;; Any value that does not satisfy Strong fails right away with ex-info, and the data map holds
  ;; only its :type.
  (if (satisfies? Strong pab)
    (let [result (-first' pab)]
      ;; A nil result is the signal to derive first' from second'. No real profunctor value
      ;; returned by -first' can be nil.
      (if (nil? result)
        ;; The input pair is swapped so the focus moves into the second slot, and the output is
        ;; swapped back. With f=inc and (pair 1 2): swap gives (2,1), second' gives (2,2), and swap
        ;; gives (2,2) with the focus in front again.
        (dimap swap swap (-second' pab))  ; default from second'
        result))
    (throw (ex-info "Object does not satisfy Strong" {:type (type pab)}))))

; https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Strong.html#v:second-39-
(defn second'
  "second' :: Strong p => p a b -> p (c, a) (c, b)
   https://hackage.haskell.org/package/profunctors/docs/Data-Profunctor-Strong.html#v:second-39-
   Focus on the second component of a pair, carrying the first unchanged.
   If only -first' is implemented, derives via: dimap swap swap (first' pab)."
  [pab]
  ;; Mirrors first': the same satisfies? guard and the same ex-info on failure.
  (if (satisfies? Strong pab)
    (let [result (-second' pab)]
      ;; A nil from -second' makes the wrapper derive the result from -first' through the same swap
      ;; sandwich.
      (if (nil? result)
        (dimap swap swap (-first' pab))  ; default from first'
        result))
    (throw (ex-info "Object does not satisfy Strong" {:type (type pab)}))))

; ── Function instance ──
; Function is the canonical Strong profunctor.
(extend-protocol Strong
  ; Function: first' applies f to the first component, passes second through.
  ; second' applies f to the second component, passes first through.
  clojure.lang.Fn
  ;; Returns a new function that builds a fresh pair and calls f once on the key only. For example,
  ;; inc on (pair 1 2) gives (2,2).
  (-first'  [f] (fn [p] (pair (f (fst p)) (snd p))))
  ;; Calls f once on the value only. For example, inc on (pair 1 2) gives (1,3).
  (-second' [f] (fn [p] (pair (fst p) (f (snd p))))))

;; ── Laws ──────────────────────────────────────────────────────────────────────

; Strong laws:
; first' preserving:   (fst ((first' f) (pair a c))) = (f a)
; second' preserving:  (snd ((second' f) (pair c a))) = (f a)
; first' context:      (snd ((first' f) (pair a c))) = c
; second' context:     (fst ((second' f) (pair c a))) = c

(defn first'-preserving-law
  "first' preserving: applying first' then extracting the first component
   gives the same as applying the profunctor directly.
   (fst ((first' f) (pair a c))) = (f a)  for functions."
  [f a c]
  ;; f runs twice, once inside first' and once directly. The equality holds only when f gives equal
  ;; results for equal input.
  (= (fst ((first' f) (pair a c))) (f a)))

;; The argument order is [f c a], so c is the carried first slot and a is the focus. Callers pass
;; (inc 2 1) to focus 1.
(defn second'-preserving-law
  "second' preserving: applying second' then extracting the second component
   gives the same as applying the profunctor directly.
   (snd ((second' f) (pair c a))) = (f a)  for functions."
  [f c a]
  (= (snd ((second' f) (pair c a))) (f a)))

;; Checks only the carried slot with =. It makes no claim about the focused slot.
(defn first'-context-law
  "first' carries context: the untouched component passes through.
   (snd ((first' f) (pair a c))) = c  for functions."
  [f a c]
  (= (snd ((first' f) (pair a c))) c))

;; Same as first'-context-law with the roles swapped. The carried value sits in the first slot
;; here.
(defn second'-context-law
  "second' carries context: the untouched component passes through.
   (fst ((second' f) (pair c a))) = c  for functions."
  [f c a]
  (= (fst ((second' f) (pair c a))) c))

;; Each `:=` compares the value of the form before it with the expected value. A failing pair is
;; reported by rcf.
(tests "Strong Function instance"
  (def f inc)

  ; first' applies to the first component
  (fst ((first' f) (pair 1 2))) := 2
  ; second component is unchanged
  (snd ((first' f) (pair 1 2))) := 2

  ; second' applies to the second component
  (snd ((second' f) (pair 1 2))) := 3
  ; first component is unchanged
  (fst ((second' f) (pair 1 2))) := 1

  ; first' preserving law
  (first'-preserving-law inc 1 2) := true
  ;; A second pair of values makes the law pass for more than one input.
  (first'-preserving-law inc 10 20) := true

  ; second' preserving law
  (second'-preserving-law inc 2 1) := true
  ;; The larger values still put the focus in the second argument position, matching the [f c a]
  ;; order.
  (second'-preserving-law inc 20 10) := true

  ; first' context law: untouched component passes through
  (first'-context-law inc 1 2) := true
  ;; The context value 20 must come back unchanged, even though f acts on 10.
  (first'-context-law inc 10 20) := true

  ; second' context law: untouched component passes through
  (second'-context-law inc 2 1) := true
  ;; The context value 20 is in the first slot here, because second' carries the first slot.
  (second'-context-law inc 20 10) := true

  ; composition via comp still works
  (def g (curry (fn [a b] (* a b))))
  ;; g is curried over two arguments, so (g 3) multiplies by 3. comp applies it first, then inc: 4
  ;; gives 12, which gives 13.
  (fst ((first' (comp inc (g 3))) (pair 4 5))) := 13   ; inc(3*4) = 13
  (snd ((first' (comp inc (g 3))) (pair 4 5))) := 5    ; context preserved

  ; first' associativity: nesting first' twice equals dimap assoc unassoc
  ; For association: ((a, b), c) — we just verify the operations are consistent
  (def h (fn [x] (* x 2)))
  ; first' applied twice: maps over the first component of the nested first component
  (let [double-first (first' (first' h))
        input-nested (pair (pair 1 2) 3)
        result (double-first input-nested)]
    result := (pair (pair 2 2) 3))

  ; second' on functions
  (snd ((second' inc) (pair 1 2))) := 3
  ;; The second' result is checked again through both accessors, which confirms the key stays 1.
  (fst ((second' inc) (pair 1 2))) := 1)
