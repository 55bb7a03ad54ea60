(ns ^{:doc "Rose tree \u2014 non-empty, arbitrarily-branching labeled tree.
  https://hackage.haskell.org/package/containers/docs/Data-Tree.html
  https://hackage.haskell.org/package/comonad/docs/Control-Comonad.html (Comonad instance)

  A RoseTree is an annotated multi-way tree: each node carries a label of type
  `a` and a (possibly empty) forest of children. Leaves are nodes with an empty
  forest. RoseTree is always non-empty \u2014 there is always at least a root.

  \u2500\u2500 Relationship to Cofree \u2500\u2500
  RoseTree \u2245 Cofree []. Both annotate every node with a label in an
  arbitrarily-branching structure. RoseTree is the concrete, efficient
  specialization; Cofree [] is the generic construction via CofreeT.
  They share the ComonadCofree interface (extract/unwrap).

  \u2500\u2500 Relationship to Data.Tree \u2500\u2500
  Haskell: data Tree a = Node { rootLabel :: a, subForest :: Forest a }
  Our fields: `rootLabel`, `subForest` \u2014 matching Haskell's names exactly.
  Data.Tree defines Functor, Applicative, Monad, Foldable, Traversable.
  The comonad package adds Comonad. Our RoseTree implements all of these.

  \u2500\u2500 Core operations \u2500\u2500
    rose-tree  :: a \u2192 [RoseTree a] \u2192 RoseTree a     Constructor
    extract    :: RoseTree a \u2192 a                     Read label (Comonad)
    unwrap     :: RoseTree a \u2192 [RoseTree a]          Read forest (ComonadCofree)
    fmap       :: (a \u2192 b) \u2192 RoseTree a \u2192 RoseTree b  Map over all labels
    pure       :: a \u2192 RoseTree a                     Leaf (Applicative, needs context)
    bind       :: RoseTree a \u2192 (a \u2192 RoseTree b) \u2192 RoseTree b  Grafting (Monad)
    mapHead    :: (a \u2192 a) \u2192 RoseTree a \u2192 RoseTree a  Map root label only
    mapTail    :: (a \u2192 a) \u2192 RoseTree a \u2192 RoseTree a  Map direct children labels
    unfold     :: (b \u2192 [a, Seq b]) \u2192 b \u2192 RoseTree a  Build from coalgebra
    coiter     :: (a \u2192 Seq a) \u2192 a \u2192 RoseTree a       Coiteration
    draw-tree  :: (a \u2192 String) \u2192 RoseTree a \u2192 String  ASCII rendering
    levels     :: RoseTree a \u2192 [[a]]                  BFS level decomposition
    flatten    :: RoseTree a \u2192 [a]                    Pre-order labels (stack-safe)
    fold-tree  :: (a \u2192 [b] \u2192 b) \u2192 RoseTree a \u2192 b     Bottom-up catamorphism (alias)
    edges      :: RoseTree a \u2192 [(a, a)]               Parent-child pairs (lazy)

  From cofree.cljc (works on RoseTree via ComonadCofree):
    cofree-seq     :: RoseTree a \u2192 [RoseTree a]      Pre-order subtrees (stack-safe)
    fold-postorder :: (a \u2192 Seq b \u2192 b) \u2192 RoseTree a \u2192 b  Bottom-up catamorphism
    synthesize     :: (a \u2192 Seq b \u2192 b) \u2192 RoseTree a \u2192 Cofree [] b  Bottom-up annotation

  \u2500\u2500 Instance catalog \u2500\u2500
    Functor, Applicative, Monad, Comonad, ComonadCofree, Foldable, Traversable.

  NOT Bifunctor/Bifoldable/Bitraversable:
    RoseTree has one type parameter (a). Only two-parameter types like CofreeF
    (head `a` + tails `f b`) admit Bi- instances. See bifunctor.cljc.

  \u2500\u2500 Applicative/Monad: grafting semantics \u2500\u2500
  pure wraps a value in a leaf: (RoseTree a []).
  fapply (<*>) is implemented directly (not derived from bind): the root
  function is applied to the root value, then children are the root function
  mapped over the value's children concatenated with each function child
  applied to the entire value tree. Matches Haskell's Data.Tree <*>.
  bind (>>=) is tree grafting: each node's label is replaced by a whole tree
  (the result of (a->mb label)), and the grafted children are concatenated with
  the recursively-bound original children. This produces trees whose branching
  factor can grow at each level \u2014 use with care.

  \u2500\u2500 defrecord (not deftype) \u2500\u2500
  RoseTree is a defrecord because HFQL uses assoc/dissoc on RoseTree instances
  for 'record extras' (e.g., ::co/static-children, ::positional-index). deftype
  would break this IPersistentMap behavior.
  FIXME: defrecord hashing walks the entire structure \u2014 hash diverges on infinite
  trees (from coiter with always-branching coalgebras). A future deftype migration
  should provide bounded hashing (type tag + rootLabel hash, or an opaque sentinel)
  matching CofreeF/CofreeT's cross-platform hash strategy.

  \u2500\u2500 Context requirements \u2500\u2500
  RoseTree is always non-empty (has a root), so:
  - fmap, extract, duplicate, extend, unwrap: no context needed
  - foldMap: no context needed (reduce starts with (a->m root))
  - traverse: no context needed (leaf path uses fmap, not pure)
  - pure: needs ap/*context* bound (for type dispatch \u2014 no type inference)
  - bind: binds ap/*context* internally

  \u2500\u2500 Not implemented \u2500\u2500
  Eq/Ord instances: defrecord provides structural =. No Ord \u2014 Clojure uses
    Comparable, which would require elements to be Comparable too.
  unfoldForest :: (b \u2192 (a, [b])) \u2192 [b] \u2192 [Tree a]
    Batch unfold for multiple seeds. Trivially (map (unfold coalgebra) seeds).
  unfoldTreeM/unfoldTreeBF :: Monad m \u21d2 (b \u2192 m (a, [b])) \u2192 b \u2192 m (Tree a)
    Monadic and breadth-first unfold variants. No consumer.
  drawForest :: [Tree String] \u2192 String
    Renders a forest. Trivially (map draw-tree forest). No need for a wrapper.

  \u2500\u2500 Strict-language note \u2500\u2500
  fmap, duplicate, and unfold/coiter use `map` (not `fmap`) on the children
  forest for lazy recursive processing. In Haskell, fmap is lazy by default;
  in Clojure, fmap on vectors dispatches to mapv (eager), which causes infinite
  recursion on always-branching coalgebras. `map` is always lazy."}
  hyperfiddle.ct.rose-tree
  (:refer-clojure :exclude [extend find flatten])
  (:require
    [hyperfiddle.ct.functor :as fun :refer [Functor fmap]]
    [hyperfiddle.ct.identity :refer [->Identity runIdentity]]
    [hyperfiddle.ct.applicative :as ap :refer [Applicative fapply liftA2 pure]]
    [hyperfiddle.ct.monad :as monad :refer [Monad bind]]
    [hyperfiddle.ct.comonad :refer [Comonad duplicate extract extend left-identity-law right-identity-law associativity-law extract-duplicate-law fmap-extract-duplicate-law duplicate-duplicate-law fmap-extend-law]]
    [hyperfiddle.ct.cofree :refer [ComonadCofree unwrap cofree-seq fold-postorder synthesize ->CofreeF cofree]]
    [hyperfiddle.ct.semigroup :refer [<>]]
    [hyperfiddle.ct.foldable :as foldable :refer [Foldable FoldableToList foldMap toList fold sum length any find]]
    [hyperfiddle.ct.traversable :refer [Traversable traverse sequenceA foldMap-via-traverse]]
    [hyperfiddle.ct.either :refer [right left right? from-right]]
    [hyperfiddle.ct.maybe :refer [just nothing just? from-just]]
    [clojure.string :as str]
    [hyperfiddle.ct.function :refer [dot $]]
    [hyperfiddle.ct.clojure-helpers :refer [curry]]
    [hyperfiddle.ct.monoid :as monoid]
    [hyperfiddle.ct.pair :refer [pair snd]]
    [hyperfiddle.rcf :refer [tests]])
  (:import
    [hyperfiddle.ct.identity Identity]
    [hyperfiddle.ct.either Right]
    [hyperfiddle.ct.either Left]
    [hyperfiddle.ct.maybe Just]
    [hyperfiddle.ct.maybe Nothing]))

;; rootLabel holds the node's label and subForest a seqable of child RoseTrees. Every method here
;; rebuilds nodes with the two-field constructor, so extra keys assoc'd onto an input record are
;; not carried into the result trees.
(defrecord RoseTree [rootLabel subForest]
  ap/Applicative
  ;; This tree's rootLabel is used as the function f. Example: function tree f[g] applied to value
  ;; tree 1[2] gives root (f 1). Its children are f mapped over the value's children, giving f2,
  ;; then g applied to the whole value tree, giving g1[g2]. The result is f1[f2, g1[g2]], built
  ;; lazily through concat and map.
  (-fapply [this Fa]
    (let [f rootLabel]
      (RoseTree. (f (extract Fa))
        (concat (map (fmap f) (unwrap Fa))
          (map #(ap/fapply % Fa) subForest)))))

  monad/Monad
  (-bind [this a->mb]
    (binding [ap/*context* RoseTree]
      (let [mb (a->mb (extract this))] ; :: RoseTree b
        (RoseTree. (extract mb)
          (concat (unwrap mb)
            (map #(monad/bind %1 a->mb) (unwrap this)))))))

  Comonad
  (-extract [_] rootLabel)
  ;; Each node's new label is aa->b applied to the whole subtree rooted at that node, so the
  ;; function sees the node and all its descendants. Children are extended lazily.
  (-extend [this aa->b]
    (RoseTree. (aa->b this)
      (map #(extend aa->b %) subForest)))
  ;; With identity, every label becomes the subtree rooted at that node. For example, 1[2] becomes
  ;; (1[2])[(2)].
  (-duplicate [this] (extend identity this))

  ComonadCofree
  (-unwrap [_] subForest)

  fun/Functor
  ;; Lazy map is used over the forest instead of fmap, so infinite forests are not forced. (fmap f)
  ;; is the curried form applied to each child tree.
  (-fmap [_ f]
    (RoseTree. (f rootLabel)
      (map (fmap f) subForest)))

  Object
  ;; The count is shown only when the forest is counted, such as a vector. Counting a lazy seq
  ;; would realize it and would not finish on an infinite forest, so an ellipsis is printed
  ;; instead.
  (toString [this]
    (str "#RoseTree[" (pr-str rootLabel) ", "
      (if (counted? subForest)
        (str (count subForest) " children")
        "...")
      "]")))

;; Printing goes through toString, which shows only the root label and a child summary rather than
;; walking the record's fields. This keeps the output short and finite even for infinite trees.
(defmethod print-method RoseTree [^RoseTree v ^java.io.Writer w]
  (.write w (.toString v)) nil)

;; Applicative dispatch — creates a RoseTree leaf (node with no children).
(defmethod hyperfiddle.ct.applicative/-pure RoseTree [a]
  ;; The forest is an empty vector, so the leaf prints as "0 children" and equals (rose-tree a []).
  (->RoseTree a []))

(extend-type RoseTree
  foldable/Foldable
  ;; The reduce starts from the root's image, so no monoid identity is needed and a leaf folds to
  ;; just (a->m root). Children are folded recursively and appended left to right with <>. For
  ;; 1[2,3] this combines m(1), m(2) and m(3) in that order.
  (-foldMap [ta a->m] (reduce <> (a->m (extract ta)) (map (foldMap a->m) (unwrap ta))))

  foldable/FoldableToList
  ;; cofree-seq walks subtrees in pre-order, so this yields the same labels in the same order as
  ;; flatten.
  (-toList [ta] (map extract (cofree-seq ta))))

(extend-type RoseTree
  Traversable
  ;; For a node with children, the inner (traverse a->fb) traverses each child tree, and the outer
  ;; traverse runs those child traversals across the forest. liftA2 ->RoseTree then rebuilds the
  ;; node from the root's effect and the forest's effect, without leaving the effect.
  (-traverse [ta a->fb]
    (let [forest (unwrap ta)]
      ;; Handle empty forest specially — avoids pure/RoseTree context dependency.
      ;; Leaf traverse = fmap(#(RoseTree % []), a->fb(root)), not pure([]).
      (if (seq forest)
        (liftA2 ->RoseTree
          (a->fb (extract ta))
          (traverse (traverse a->fb) forest))
        ;; Example: with a Maybe-returning a->fb, a leaf labeled 5 whose result is (just 5) becomes
        ;; a just holding the leaf 5, and a nothing result stays nothing.
        (fmap #(->RoseTree % []) (a->fb (extract ta)))))))

(defn ^{:curried true} rose-tree
  "Build a RoseTree from a label and a seqable forest of children.
   rose-tree :: a → Seqable (RoseTree a) → RoseTree a
   https://hackage.haskell.org/package/containers/docs/Data-Tree.html#t:Tree

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [label...] [label forest])}
  ([label forest]
   ;; Non-seqable children are rejected here, at construction, rather than later when map or
   ;; cofree-seq first walks the forest. nil passes seqable? and behaves as an empty forest.
   (if (seqable? forest)
     (->RoseTree label forest)
     (throw (ex-info (str "RoseTree children must be seqable, got: "
                       (type forest))
              {:type (type forest)}))))
  ;; The one-argument arity returns a function that waits for the forest, so (rose-tree :a) can be
  ;; applied to many different forests.
  ([label] (fn [forest] (rose-tree label forest))))

(defn ^{:curried true} mapHead
  ":: (a → a) → RoseTree a → RoseTree a
  Apply a function to the root label only. Unlike fmap, does NOT recurse
  into children. Useful for surgical AST node modification.

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [f...] [f rose])}
  ;; The existing forest is reused unchanged, so the new tree shares all of its children with the
  ;; input tree.
  ([f rose] (rose-tree (f (extract rose)) (unwrap rose)))
  ([f] (fn [rose] (mapHead f rose))))

(defn ^{:curried true} mapTail
  ":: (a → a) → RoseTree a → RoseTree a
  Apply a function to each direct child's root label. Does NOT recurse
  deeper — only the immediate children's labels are affected.
  Dual of mapHead: mapHead touches the root, mapTail touches the next level.

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [f...] [f rose])}
  ;; Each child keeps its own subtree and only its label changes, through mapHead. The map is lazy,
  ;; so f runs on a child only when that child is read. Example: mapTail inc on 0[1[3],2] gives
  ;; 0[2[3],3].
  ([f rose] (rose-tree (extract rose)
              (map #(mapHead f %) (unwrap rose))))
  ([f] (fn [rose] (mapTail f rose))))

(defn ^{:curried true} unfold
  "Build a RoseTree from a coalgebra and a seed.
  coalgebra must return a pair [label, seeds] where seeds is seqable.
  Termination is encoded in the coalgebra's output (empty seeds), not by
  testing the seed — matching Haskell's total unfoldTree.

  unfold :: (seed → [a, Seq seed]) → seed → RoseTree a
  https://hackage.haskell.org/package/containers/docs/Data-Tree.html#v:unfoldTree

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [coalgebra...] [coalgebra seed])}
  ([coalgebra seed]
   ;; The coalgebra is called once per node as that node is built. Children come from a lazy map,
   ;; so an always-branching coalgebra gives an infinite tree that expands only on demand. Example:
   ;; n ↦ [n, (range n)] from seed 2 gives 2[0, 1[0]], because seed 0 yields no seeds and so
   ;; becomes a leaf.
   (let [[a seeds] (coalgebra seed)]
     (rose-tree a (map (unfold coalgebra) seeds))))
  ([coalgebra] (fn [seed] (unfold coalgebra seed))))

(defn ^{:curried true} coiter
  "Coiteration: build a RoseTree where each node's label IS the seed.
  coalgebra returns child seeds; the seed itself becomes the label.
  coiter :: (a → Seq a) → a → RoseTree a
  https://hackage.haskell.org/package/free/docs/Control-Comonad-Cofree.html#v:coiter

  Semantically equivalent to (unfold (juxt identity coalgebra) seed), but
  inlined to avoid allocating an intermediate [seed, children] vector per node.

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [coalgebra...] [coalgebra seed])}
  ([coalgebra seed]
   ;; The seed becomes the label and the coalgebra's output becomes the child seeds. Example: n ↦
   ;; (if (< n 2) [(inc n)] []) from 0 gives 0[1[2]], and 2 is a leaf because its seed list is
   ;; empty.
   (rose-tree seed (map (coiter coalgebra) (coalgebra seed))))
  ([coalgebra] (fn [seed] (coiter coalgebra seed))))

;; -- Drawing -------------------------------------------------------------------

(defn- draw-subtrees
  "Render children with box-drawing connectors. Single-line labels only.
  Not stack-safe (recursive on tree depth), but draw-tree is a debugging/learning
  utility — not designed for very large or infinite trees."
  [label-fn children]
  ;; Siblings are walked with loop/recur, but each child's own subtree is drawn by a recursive
  ;; call, and its lines are indented beneath that child's connector line.
  (loop [cs children, acc []]
    (if-not (seq cs)
      acc
      (let [c    (first cs)
            more (rest cs)
            lbl  (label-fn (extract c))
            sub  (draw-subtrees label-fn (unwrap c))]
        ;; When another sibling follows, the child gets a tee and its sublines get a vertical bar,
        ;; so the branch stays visibly open down to the next sibling.
        (if (seq more)
          (recur more
            (into acc (concat [(str "├── " lbl)]
                        (map #(str "│   " %) sub))))
          ;; The last child gets a corner and blank indentation, so no bar continues below it. Its
          ;; lines are returned directly without recurring, which ends the loop.
          (into acc (concat [(str "└── " lbl)]
                      (map #(str "    " %) sub))))))))

(defn draw-tree
  "Render a rose tree as an ASCII string. Single-line labels.
  label-fn converts each node's label to a string (default: str).
  https://hackage.haskell.org/package/containers/docs/Data-Tree.html#v:drawTree

  Example:
    (draw-tree (rose-tree :a [(rose-tree :b []) (rose-tree :c [(rose-tree :d [])])]))
    ;=> \":a
           ├── :b
           └── :c
           └── :d\""
  ([tree] (draw-tree str tree))
  ([label-fn tree]
   ;; The root line has no connector, and every child line comes back from draw-subtrees already
   ;; prefixed. Example: :a with children :b and :c[:d] gives the lines ":a", "├── :b", "└── :c", "
   ;; └── :d".
   (str/join "\n" (cons (label-fn (extract tree))
                    (draw-subtrees label-fn (unwrap tree))))))

(defn levels
  "Breadth-first level decomposition of a RoseTree.
  Returns a lazy seq of vectors, one per depth level.
  levels :: RoseTree a → [[a]]
  https://hackage.haskell.org/package/containers/docs/Data-Tree.html#v:levels

  Example:
    (levels (rose-tree 1 [(rose-tree 2 [(rose-tree 4 [])]) (rose-tree 3 [])]))
    ;=> ([1] [2 3] [4])"
  [tree]
  ;; Each iterate step replaces the current level with its nodes' children concatenated. take-while
  ;; seq stops at the first empty level, so a tree always gives at least one level. Each level's
  ;; labels are collected eagerly into a vector while the sequence of levels stays lazy, so an
  ;; infinite tree with finite levels can be read level by level.
  (map #(mapv extract %)
    (take-while seq
      (iterate #(mapcat unwrap %) [tree]))))

(defn flatten
  "Pre-order traversal of labels. Stack-safe (delegates to cofree-seq).
  flatten :: RoseTree a → [a]
  https://hackage.haskell.org/package/containers/docs/Data-Tree.html#v:flatten

  Equivalent to Haskell's Data.Tree.flatten = toList.
  Returns a lazy seq of all labels in pre-order (root first, then children
  left-to-right, depth-first). For subtrees (not just labels), use cofree-seq
  from cofree.cljc directly."
  [tree]
  ;; cofree-seq yields subtrees in pre-order, and extract keeps only each subtree's label.
  (map extract (cofree-seq tree)))

(defn ^{:curried true} fold-tree
  "Bottom-up catamorphism on a RoseTree.
  fold-tree :: (a → [b] → b) → RoseTree a → b
  https://hackage.haskell.org/package/containers/docs/Data-Tree.html#v:foldTree

  The algebra φ receives each node's label and the already-folded results of
  its children (as a seq). Children are processed before their parent.

  Haskell: foldTree f (Node x ts) = f x (map (foldTree f) ts)

  Alias for fold-postorder from cofree.cljc — provided for Haskell parity and
  discoverability. Works on any ComonadCofree type (RoseTree, Cofree, CofreeT).

  Example:
    (fold-tree (fn [label cs] (+ label (reduce + 0 cs))) tree) ; sum all labels

  Curried – arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [algebra...] [algebra tree])}
  ;; Example on the shared fixture with the summing algebra: leaves 3, 4 and 2 fold to themselves,
  ;; node 1 gives 1+3+4=8, and the root gives 0+8+2=10.
  ([algebra tree] (fold-postorder algebra tree))
  ([algebra] (fn [tree] (fold-tree algebra tree))))

(defn edges
  "Parent-child label pairs in pre-order.
  edges :: RoseTree a → [(a, a)]
  https://hackage.haskell.org/package/containers/docs/Data-Tree.html#v:edges

  Returns a lazy seq of MapEntry pairs (parent-label, child-label) for every
  edge in the tree. Pre-order: a node's own edges appear before its subtrees'
  edges. Stack-safe (delegates to cofree-seq).

  Haskell: edges (Node x ts) = [(x, rootLabel t) | t <- ts] ++ concatMap edges ts

  Example:
    (edges (rose-tree 1 [(rose-tree 2 []) (rose-tree 3 [(rose-tree 4 [])])]))
    ;=> ([1 2] [1 3] [3 4])"
  [tree]
  ;; For each subtree from cofree-seq, its label is paired with each direct child's label, and
  ;; mapcat flattens these groups; leaves contribute nothing. A MapEntry is a two-element vector,
  ;; so each pair equals [parent child] and works with key and val. On the shared fixture this
  ;; yields ([0 1] [0 2] [1 3] [1 4]).
  (mapcat (fn [node]
            (let [label (extract node)]
              (map (fn [child] (clojure.lang.MapEntry/create label (extract child)))
                (unwrap node))))
    (cofree-seq tree)))

;; Any RoseTree instance passes this check whatever its labels are, and the first argument is not
;; consulted.
(defmethod monad/valid-bind-return-value? RoseTree [o output]
  (instance? RoseTree output))

(def ^:private _tree
  "Shared test fixture: a 3-level binary tree.
       0
      / \\
     1   2
    / \\
   3   4"
  ;; The fixture has five nodes whose labels sum to 10. flatten gives (0 1 3 4 2) and levels gives
  ;; ([0] [1 2] [3 4]).
  (rose-tree 0 [(rose-tree 1 [(rose-tree 3 []) (rose-tree 4 [])]) (rose-tree 2 [])]))

;; The smallest possible tree: a single node with a vector forest, so it prints as "#RoseTree[42, 0
;; children]".
(def ^:private _leaf (rose-tree 42 []))
