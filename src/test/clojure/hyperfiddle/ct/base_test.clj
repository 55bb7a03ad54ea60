;; Exercises the category-theory base: functor, applicative and monad over Maybe and Either,
;; foldable and traversable over vectors and rose trees, monoid contexts, bifunctors, profunctors
;; and a prism built from them, and cofree extract and extend. Each test checks concrete small
;; values.
(ns hyperfiddle.ct.base-test
  (:require [clojure.test :refer [deftest is]]
            [hyperfiddle.ct.functor :refer [fmap <$ void]]
            [hyperfiddle.ct.applicative :as ap :refer [pure liftA2]]
            [hyperfiddle.ct.monad :refer [>>=]]
            [hyperfiddle.ct.maybe :as maybe :refer [just nothing]]
            [hyperfiddle.ct.either :as either :refer [right left]]
            [hyperfiddle.ct.foldable :refer [foldMap]]
            [hyperfiddle.ct.traversable :refer [traverse]]
            [hyperfiddle.ct.monoid :as monoid :refer [mempty]]
            [hyperfiddle.ct.pair :refer [pair]]
            [hyperfiddle.ct.bifunctor :refer [bimap]]
            [hyperfiddle.ct.bifoldable :refer [bifoldMap]]
            [hyperfiddle.ct.profunctor :refer [dimap]]
            [hyperfiddle.ct.profunctor.strong :refer [first']]
            [hyperfiddle.ct.profunctor.choice :refer [left']]
            [hyperfiddle.ct.profunctor.tagged :refer [tagged unTagged]]
            [hyperfiddle.ct.comonad :as w :refer [extract]]
            [hyperfiddle.ct.rose-tree :refer [rose-tree]]
            [hyperfiddle.ct.cofree :refer [unwrap]]
            [hyperfiddle.ct.compose :as c]))

(deftest functor-applicative-monad-over-maybe-and-either
  (is (= (just 2) (fmap inc (just 1))))
  (is (= nothing (fmap inc nothing)))
  (is (= (just 3) (liftA2 + (just 1) (just 2))))
  (is (= nothing (liftA2 + (just 1) nothing)))
  (is (= (just 5) (pure maybe/Maybe 5)))
  (is (= (right 4) (>>= (right 2) #(right (* 2 %)))))
  ;; a Left short-circuits: the function is never called
  (is (= (left :e) (>>= (left :e) (fn [_] (throw (ex-info "called" {})))))))

(deftest fold-map-and-traverse
  ;; Concatenates the str of each element: "1" "2" "3".
  (is (= "123" (foldMap str [1 2 3])))
  (is (= (just [2 3]) (traverse #(just (inc %)) [1 2])))
  ;; 2 is even, so one nothing makes the whole traversal nothing.
  (is (= nothing (traverse #(if (odd? %) (just %) nothing) [1 2])))
  (let [t (rose-tree 1 [(rose-tree 2 []) (rose-tree 3 [])])]
    ;; The fold visits the root first, then its children in order.
    (is (= [1 2 3] (foldMap vector t)))
    (is (= [2 3 4] (foldMap vector (fmap inc t))))))

(deftest mempty-needs-a-context
  (is (= [] (monoid/with-context [1] (mempty))))
  ;; Outside with-context mempty has no monoid to draw from and throws.
  (is (thrown-with-msg? clojure.lang.ExceptionInfo #"no monoid context" (mempty))))

(deftest bimap-bifoldMap-over-pair-and-either
  (is (= (pair 2 ":x") (bimap inc str (pair 1 :x))))
  (is (= (left 2) (bimap inc str (left 1))))
  (is (= (right ":x") (bimap inc str (right :x))))
  (is (= "1:x" (bifoldMap str str (pair 1 :x))))
  (is (= ":x" (bifoldMap str str (right :x)))))

(deftest profunctors-and-tagged-review
  ;; Pre-maps with inc and post-maps with str: 2 becomes 3, then 5, then "5".
  (is (= "5" ((dimap inc str #(+ % 2)) 2)))
  (is (= (pair 2 :c) ((first' inc) (pair 1 :c))))
  (is (= (left 2) ((left' inc) (left 1))))
  (is (= (right 1) ((left' inc) (right 1))))
  ;; a prism onto Left, built from left' and dimap: over with a function, review through Tagged
  (let [_Left (fn [p] (dimap identity #(either/either left right %) (left' p)))]
    (is (= (left 2) ((_Left inc) (left 1))))
    ;; Reviewing through Tagged sends 3 through left' as a Left.
    (is (= (left 3) (unTagged (_Left (tagged 3)))))))

(deftest cofree-extract-extend
  (let [t (rose-tree 1 [(rose-tree 2 []) (rose-tree 3 [(rose-tree 4 [])])])
        sizes (w/extend #(count (foldMap vector %)) t)]
    (is (= 1 (extract t)))
    (is (= 4 (extract sizes)))
    (is (= [1 2] (map extract (unwrap sizes))))))

(deftest set-discard-and-compose-pure-mempty
  ;; an empty set stays empty under <$ and void
  (is (= #{} (<$ 1 #{}) (<$ 1 (sorted-set)) (void #{})))
  ;; pure and mempty over Compose Vector Maybe give outer of inner: [(just ...)]
  (is (= [(just 1)] (c/getCompose (pure (c/->ComposeCtx clojure.lang.IPersistentVector maybe/Maybe) 1))))
  ;; mempty in a Compose Vector Maybe context is the vector of the inner monoid's empty, [(just
  ;; [])].
  (is (= [(just [])] (c/getCompose (monoid/with-context (c/compose clojure.lang.IPersistentVector maybe/Maybe [(just [1])])
                                     (mempty))))))
