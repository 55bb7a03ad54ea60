;; Annotated trees are represented here as a CofreeT that wraps a comonad whose focus is a CofreeF
;; pair of a label and a container of child trees. Cofree is the case where that comonad is
;; Identity. Values are built with cofree or with the unfold functions, which map the recursive
;; call over whatever the coalgebra returns as children. runCofree, runCofreeT, headF, tailF and
;; unwrap peel layers back off. cofree-seq and fold-postorder walk any ComonadCofree value, and
;; synthesize reuses fold-postorder to rebuild a tree with folded labels. Each type is declared
;; once per platform with identical comonad logic; only hashing, equality and printing differ.
(ns ^{:doc "Cofree comonad transformer \u2014 annotated f-branching trees.
  https://hackage.haskell.org/package/free/docs/Control-Comonad-Cofree.html
  https://hackage.haskell.org/package/free/docs/Control-Comonad-Trans-Cofree.html

  A Cofree structure annotates every node of an f-shaped recursive structure
  with a label of type `a`. The branching shape `f` determines the tree topology:
    Cofree []       a \u2245 non-empty rose tree (arbitrarily branching)
    Cofree Identity a \u2245 infinite stream (exactly one child per node)
    Cofree Maybe    a \u2245 non-empty finite list (zero or one child)
    Cofree (Either e) a \u2245 non-empty list that can terminate with an error

  \u2500\u2500 Type hierarchy \u2500\u2500
    CofreeF f a b = (a, f b)           One layer: annotation `a` + tails `f b`
    CofreeT f w a = w (CofreeF f a (CofreeT f w a))   Transformer stacking comonad w
    Cofree  f   a = CofreeT f Identity a              Non-transformer specialization

  CofreeF is the base functor (one peeled-off layer). CofreeT is the recursive
  fixpoint wrapped in a comonad w. When w = Identity, CofreeT reduces to Cofree \u2014
  a plain annotated tree.

  \u2500\u2500 Connection to annotated syntax trees \u2500\u2500
  Cofree annotates every node of an f-shaped recursive structure. HFQL's AST
  (RoseTree = Cofree []) and HFQLT (CofreeT) both use this pattern: each node
  carries a label (the annotation) and children shaped by the branching functor f.

  \u2500\u2500 Core operations \u2500\u2500
    cofree    :: CofreeF f a (Cofree f a) \u2192 Cofree f a     Wrap one layer
    runCofree :: Cofree f a \u2192 CofreeF f a (Cofree f a)     Peel one layer
    headF     :: CofreeF f a b \u2192 a                         Read annotation
    tailF     :: CofreeF f a b \u2192 f b                       Read tails
    unwrap    :: ComonadCofree f w \u21d2 w a \u2192 f (w a)         Peel one layer (class)
    coiterT   :: (Functor f, Comonad w) \u21d2 (w a \u2192 f (w a)) \u2192 w a \u2192 CofreeT f w a
    coiter    :: Functor f \u21d2 (a \u2192 f a) \u2192 a \u2192 Cofree f a    Unfold from seed
    unfold    :: Functor f \u21d2 (b \u2192 (a, f b)) \u2192 b \u2192 Cofree f a
    coiterW   :: (Comonad w, Functor f) \u21d2 (w a \u2192 f (w a)) \u2192 w a \u2192 Cofree f a
    cofree-seq     :: ComonadCofree f w \u21d2 w a \u2192 [w a]       Pre-order traversal (lazy, stack-safe)
    fold-postorder :: (a \u2192 Seq b \u2192 b) \u2192 Cofree f a \u2192 b      Post-order catamorphism (eager)
    synthesize     :: (a \u2192 Seq b \u2192 b) \u2192 Cofree f a \u2192 Cofree f b  Bottom-up annotation
    hoistCofreeT   :: (\u2200x. w x \u2192 w' x) \u2192 CofreeT f w a \u2192 CofreeT f w' a
    lower          :: CofreeT f w a \u2192 w a                   Strip Cofree layering

  \u2500\u2500 Minimal complete definitions \u2500\u2500
    CofreeT Comonad:   extract + extend (defined directly)
    ComonadCofree:     -unwrap

  \u2500\u2500 Instance catalog \u2500\u2500
    CofreeF:  Functor, Bifunctor, Bifoldable, Bitraversable, Foldable, Traversable, CofreeFunctor
    CofreeT:  Functor, Comonad, ComonadCofree, Foldable, Traversable
    RoseTree: (in rose_tree.cljc) ComonadCofree, Foldable, Traversable

  \u2500\u2500 Strict-language note \u2500\u2500
  coiterT/coiter/unfold produce lazy trees (children deferred via fmap).
  cofree-seq is lazy (explicit work stack + lazy-seq). fold-postorder is eager
  (post-order forces entire subtree \u2014 inherent to post-order in strict eval).
  synthesize is eager (single bottom-up pass). In Haskell, Cofree is lazy
  in the spine by default; in Clojure, only the functions listed above as lazy
  actually defer work.

  fold-postorder's stack depth equals the tree depth \u2014 this is inherent to
  post-order traversal in a strict language. The structure itself is the
  bottleneck, not the algorithm.

  \u2500\u2500 Not implemented \u2500\u2500
  Applicative/Monad for CofreeT (Haskell requires Alternative f \u2014 no Alternative
    protocol in ct/):
    pure/return would need empty children from Alternative's `empty`. Without
    Alternative, there's no way to construct the \"zero\" branching structure.
    Monad's bind grafts subtrees, which also requires Alternative.

  section :: Comonad f \u21d2 f a \u2192 Cofree f a
    Embeds a comonad into Cofree by duplicating structure. Requires the branching
    functor f to be a Comonad itself (unusual \u2014 lists are not comonads). No consumer.

  telescoped :: (Functor f, Comonad w) \u21d2 ... \u2192 CofreeT f w a \u2192 CofreeT f w a
    Indexed traversal into nested Cofree layers. Requires lens ecosystem. Out of scope.

  unfoldM :: (Monad m, Traversable f) \u21d2 (b \u2192 m (a, f b)) \u2192 b \u2192 m (Cofree f a)
    Monadic unfold. No consumer.

  ComonadTrans protocol (generic lower dispatch):
    lower is available as a concrete function on CofreeT. The generic protocol
    (dispatching lower for any transformer type) is not implemented \u2014 no other
    comonad transformers exist in ct/.

  transCofreeT / mapCofree (branching-functor natural transformation):
    (\u2200x. f x \u2192 g x) \u2192 CofreeT f w a \u2192 CofreeT g w a
    Changes the branching shape (f \u2192 g), not the comonad (w). hoistCofreeT
    changes w; this would change f. No consumer.

  \u2500\u2500 Context requirements \u2500\u2500
  CofreeF Foldable:    needs monoid/*context* when tails is empty (mempty for [])
  CofreeF Traversable: needs ap/*context* when tails is empty (pure for [])
  CofreeT Foldable:    no context needed for finite trees (leaf uses a->m, not mempty)
  CofreeT Traversable: no context needed for finite trees (leaf uses fmap, not pure)"}
  hyperfiddle.ct.cofree
  (:refer-clojure :exclude [extend])
  (:require [hyperfiddle.rcf :refer [tests]]
            [hyperfiddle.ct.functor :as fun :refer [Functor fmap]]
            [hyperfiddle.ct.identity :refer [->Identity runIdentity]]
            [hyperfiddle.ct.bifunctor :as bi :refer [Bifunctor bimap]]
            [hyperfiddle.ct.bifoldable :refer [Bifoldable bifoldMap]]
            [hyperfiddle.ct.bitraversable :refer [Bitraversable bitraverse]]
            [hyperfiddle.ct.semigroup :refer [<>]]
            [hyperfiddle.ct.foldable :refer [Foldable FoldableToList foldMap toList]]
            [hyperfiddle.ct.traversable :refer [Traversable traverse sequenceA]]
            [hyperfiddle.ct.applicative :refer [liftA2]]
            [hyperfiddle.ct.comonad :refer [Comonad extract duplicate extend liftW left-identity-law right-identity-law associativity-law extract-duplicate-law fmap-extract-duplicate-law duplicate-duplicate-law fmap-extend-law]]
            [hyperfiddle.ct.clojure-helpers :refer [ensure-superclass! curry]])
  (:import [hyperfiddle.ct.identity Identity]))

;; ---- CofreeFunctor protocol ----

(defprotocol CofreeFunctor
  "Accessor protocol for CofreeF — the base functor of the Cofree comonad.
  https://hackage.haskell.org/package/free/docs/Control-Comonad-Trans-Cofree.html#t:CofreeF

  This is NOT a Functor instance — it provides headF/tailF accessors for
  CofreeF values, analogous to Haskell's record accessors `_extract`/`_unwrap`.
  We avoid the names `extract`/`unwrap` because they collide with Comonad's
  extract and ComonadCofree's unwrap.

  External types should prefer coiter/unfold over extending this protocol.
  CofreeFunctor is primarily the CofreeF record accessor; extending it on
  non-CofreeF types conflates the record accessor with a Corecursive interface."
  ;; Only CofreeF extends this here, and headF returns its stored head field as is.
  (headF [fa] "headF :: CofreeF f a b → a. Read the annotation (head).")
  ;; Returns the children container exactly as stored. For trees built by coiter, unfold or coiterW
  ;; this is a lazy seq from clojure.core/map.
  (tailF [fa] "tailF :: CofreeF f a b → f b. Read the tails (children container)."))

;; ---- ComonadCofree protocol ----

(defprotocol ComonadCofree
  "Peel one layer from a cofree comonad.
  https://hackage.haskell.org/package/free/docs/Control-Comonad-Trans-Cofree.html#t:ComonadCofree

  Haskell: class (Functor f, Comonad w) => ComonadCofree f w | w -> f
  The Comonad constraint on w is enforced via ensure-superclass! below.
  The Functor constraint on f (the branching type) cannot be enforced at
  extend-type time — it constrains a different type parameter. It's a
  runtime assumption: the branching functor must support fmap."
  ;; CofreeT answers this by extracting the focused CofreeF from its inner comonad and reading its
  ;; tails, so the result holds child CofreeT values.
  (-unwrap [Wa]
    "unwrap :: w a → f (w a). Remove one layer, exposing children."))

;; Runs at namespace load and takes the protocol values themselves, so it must come after both
;; protocols exist.
(ensure-superclass! ComonadCofree Comonad)

;; ---- ICofreeT protocol (destructor) ----

(defprotocol ICofreeT
  "Destructor protocol for CofreeT — analogous to Haskell's runCofreeT newtype unwrapper.
  runCofreeT :: CofreeT f w a → w (CofreeF f a (CofreeT f w a))"
  ;; CofreeT implements this by returning its inner field unchanged.
  (-runCofreeT [this]))

;; ---- CofreeF deftype ----

#?(:clj
   ;; The JVM branch overrides Object hashCode/equals and print-method; the ClojureScript branch
   ;; below uses IHash, IEquiv and IPrintWithWriter with the same semantics for equality.
   (do

;; fmap maps only the tails, while bimap also maps the head. The Functor parameter is therefore the
;; child type b, and the annotation survives fmap untouched.
(deftype CofreeF [head tails]
  CofreeFunctor
  (headF [_] head)
  (tailF [_] tails)
  Bifunctor
  (-bimap [_ f g] (CofreeF. (f head) (fmap g tails)))
  Functor
  (-fmap [_ f] (CofreeF. head (fmap f tails)))
  Object
  ;; Only counted containers report a count. The lazy seqs produced by the unfolds print as "...",
  ;; so printing a layer does not realize its children.
  (toString [_] (str "#CofreeF[" (pr-str head) " :< "
                     (if (counted? tails) (str (count tails) " tails") "...") "]"))
  ;; Computes type-tag hash plus 31*hash(head) plus hash(tails), using unchecked int operations so
  ;; that overflow wraps instead of throwing.
  (hashCode [_] (unchecked-add-int (int (hash "CofreeF"))
                                   (unchecked-add-int (unchecked-multiply-int 31 (int (hash head)))
                                                      (int (hash tails)))))
  ;; Compares head and tails with clojure =, so a vector of tails equals a seq of the same
  ;; children. Such values also hash alike, because Clojure hashes ordered collections by their
  ;; elements.
  (equals [_ other] (and (instance? CofreeF other) (= head (.-head ^CofreeF other)) (= tails (.-tails ^CofreeF other)))))

(defmethod print-method CofreeF [v ^java.io.Writer w]
  (.write w (.toString ^CofreeF v))
  nil))

   :cljs
   (do

;; Same structure as the JVM type; the hash is computed differently, so hash values differ between
;; platforms.
(deftype CofreeF [head tails]
  CofreeFunctor
  (headF [_] head)
  (tailF [_] tails)
  Bifunctor
  (-bimap [_ f g] (CofreeF. (f head) (fmap g tails)))
  Functor
  (-fmap [_ f] (CofreeF. head (fmap f tails)))
  IHash
  (-hash [_] (hash [head tails]))
  IEquiv
  (-equiv [_ other]
    (and (instance? CofreeF other) (= head (.-head other)) (= tails (.-tails other))))
  Object
  (toString [_] (str "#CofreeF[" (pr-str head) " :< "
                     (if (counted? tails) (str (count tails) " tails") "...") "]"))
  IPrintWithWriter
  (-pr-writer [v w _opts] (-write w (str v))))))

;; ---- CofreeT deftype ----

#?(:clj
   (do

;; inner is a comonad w whose focused value is a CofreeF. Every method goes through w's extract,
;; extend or fmap and then reads or rebuilds the CofreeF inside.
(deftype CofreeT [inner]
  Comonad
  ;; extract on w yields the focused layer, and headF of that layer is the node's label.
  (-extract [this] (headF (extract (-runCofreeT this))))
  ;; Extends over w. For each context, the new label is f applied to a CofreeT rebuilt around that
  ;; context. Children are rewritten by the curried (extend f), so each subtree is relabelled with
  ;; the same f.
  (-extend [this f]
    (CofreeT. (extend (fn [w] (->CofreeF (f (CofreeT. w))
                                         (fmap (extend f) (tailF (extract w)))))
                      (-runCofreeT this))))
  ;; extend with identity makes each node's label the CofreeT subtree rooted at that node.
  (-duplicate [this] (extend identity this))
  ICofreeT
  (-runCofreeT [_] inner)
  ComonadCofree
  (-unwrap [this] (tailF (extract (-runCofreeT this))))
  Functor
  ;; Maps over w. Inside each layer, bimap applies f to the label and (fmap f) to each child
  ;; CofreeT, recursing through that child's own -fmap.
  (-fmap [this f]
    (CofreeT. (fmap (fn [cf] (bimap f (fmap f) cf))
                    (-runCofreeT this))))
  Object
  (toString [_] "#CofreeT[...]")
  ;; Equality and hash depend only on inner, prefixed by a constant type tag.
  (hashCode [_] (unchecked-add-int (int (hash "CofreeT")) (int (hash inner))))
  (equals [_ other] (and (instance? CofreeT other) (= inner (.-inner ^CofreeT other)))))

(defmethod print-method CofreeT [v ^java.io.Writer w]
  (.write w (.toString ^CofreeT v))
  nil))

   :cljs
   (do

(deftype CofreeT [inner]
  Comonad
  (-extract [this] (headF (extract (-runCofreeT this))))
  (-extend [this f]
    (CofreeT. (extend (fn [w] (->CofreeF (f (CofreeT. w))
                                         (fmap (extend f) (tailF (extract w)))))
                      (-runCofreeT this))))
  (-duplicate [this] (extend identity this))
  ICofreeT
  (-runCofreeT [_] inner)
  ComonadCofree
  (-unwrap [this] (tailF (extract (-runCofreeT this))))
  Functor
  (-fmap [this f]
    (CofreeT. (fmap (fn [cf] (bimap f (fmap f) cf))
                    (-runCofreeT this))))
  IHash
  ;; Hashes inner alone, without the type tag used on the JVM.
  (-hash [_] (hash inner))
  IEquiv
  (-equiv [_ other]
    (and (instance? CofreeT other) (= inner (.-inner other))))
  Object
  (toString [_] "#CofreeT[...]")
  IPrintWithWriter
  (-pr-writer [v w _opts] (-write w (str v))))))

;; ---- Projectors ----

(defn runCofreeT
  "runCofreeT :: CofreeT f w a → w (CofreeF f a (CofreeT f w a))
  Unwrap the transformer to access the underlying comonad wrapping a CofreeF layer."
  [cofreeT]
  (-runCofreeT cofreeT))

(defn cofree
  "cofree :: CofreeF f a (Cofree f a) → Cofree f a
  https://hackage.haskell.org/package/free/docs/Control-Comonad-Cofree.html#v:cofree
  Wrap a CofreeF layer into a Cofree value.
  WHY (->CofreeT (->Identity fa)): Cofree = CofreeT f Identity, so wrapping
  in Identity satisfies the transformer's w parameter.
  Checks that fa supports headF/tailF. Does NOT check children recursively —
  type correctness of the recursive structure is the caller's responsibility."
  [fa]
  ;; Only an actual CofreeF instance is accepted. A vector pair or any other value throws ex-info
  ;; carrying its type.
  (if (instance? CofreeF fa)
    ;; Identity fills the w slot, so runCofree can later undo this with runIdentity.
    (->CofreeT (->Identity fa))
    (throw (ex-info (str "cofree: expected a CofreeF, got " (pr-str (type fa))
                        ". Wrap your (head, tails) pair with ->CofreeF first.")
                    {:type (type fa)}))))

(defn runCofree
  "runCofree :: Cofree f a → CofreeF f a (Cofree f a)
  https://hackage.haskell.org/package/free/docs/Control-Comonad-Cofree.html#v:runCofree
  Peel one layer off a Cofree value, returning the CofreeF base functor."
  [fa]
  ;; This assumes inner is an Identity, as cofree builds it. A CofreeT made by coiterT over another
  ;; comonad, such as Delay, is not an input this handles.
  (runIdentity (runCofreeT fa)))

(defn unwrap
  "unwrap :: ComonadCofree f w ⇒ w a → f (w a)
  https://hackage.haskell.org/package/free/docs/Control-Comonad-Trans-Cofree.html#v:unwrap
  Remove one layer from a Cofree structure, returning the f-shaped children."
  [Wa]
  ;; Works on any ComonadCofree value, not only CofreeT.
  (-unwrap Wa))

;; ---- Unfolds ----

(defn coiterT
  "coiterT :: (Functor f, Comonad w) ⇒ (w a → f (w a)) → w a → CofreeT f w a
  https://hackage.haskell.org/package/free/docs/Control-Comonad-Trans-Cofree.html#v:coiterT
  Unfold a CofreeT from a coalgebra and an initial comonad seed.
  At each step: annotation = extract of w, children = coalgebra applied to w,
  recursively unfolded via fmap.

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [coalgebra...] [coalgebra wa])}
  ([coalgebra]
   (fn [wa] (coiterT coalgebra wa)))
  ([coalgebra wa]
   ;; Extends over the seed comonad. At each context w, the label is extract w, and each child seed
   ;; from (coalgebra w) is unfolded by the curried coiterT. Example with countdown-coiter and
   ;; (delay 2): labels run 2, 1, 0, and 0 has no children.
   (->CofreeT
     (extend (fn [w]
             (->CofreeF (extract w) (fmap (coiterT coalgebra) (coalgebra w))))
           wa))))

(defn coiter
  "coiter :: Functor f ⇒ (a → f a) → a → Cofree f a
  https://hackage.haskell.org/package/free/docs/Control-Comonad-Cofree.html#v:coiter
  Unfold a Cofree from a plain seed. Each step: annotation = seed,
  children = (coalgebra seed), recursively unfolded.
  Haskell: coiter f a = a :< fmap (coiter f) (f a)

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [coalgebra...] [coalgebra seed])}
  ([coalgebra]
   (fn [seed] (coiter coalgebra seed)))
  ([coalgebra seed]
   ;; Uses clojure.core/map rather than fmap, so the tails are always a lazy seq whatever container
   ;; the coalgebra returns. Each child is unfolded only when its element is realized. Example:
   ;; seed 2 with #(if (pos? %) [(dec %)] []) gives 2 → 1 → 0.
   (cofree (->CofreeF seed (map (coiter coalgebra) (coalgebra seed))))))

(defn unfold
  "unfold :: Functor f ⇒ (b → (a, f b)) → b → Cofree f a
  https://hackage.haskell.org/package/free/docs/Control-Comonad-Cofree.html#v:unfold
  Unfold a Cofree from a seed and a coalgebra that splits into (annotation, children-seeds).
  More general than coiter: the seed type b can differ from the annotation type a.

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [coalgebra...] [coalgebra seed])}
  ([coalgebra]
   (fn [seed] (unfold coalgebra seed)))
  ([coalgebra seed]
   ;; The coalgebra must return a two-element sequential [label child-seeds], and child-seeds must
   ;; be seqable for map. Example: (fn [n] [(str n) (range n)]) on 2 gives label "2" with children
   ;; unfolded from seeds 0 and 1.
   (let [[a fb] (coalgebra seed)]
     (cofree (->CofreeF a (map (unfold coalgebra) fb))))))

(defn coiterW
  "coiterW :: (Comonad w, Functor f) ⇒ (w a → f (w a)) → w a → Cofree f a
  https://hackage.haskell.org/package/free/docs/Control-Comonad-Cofree.html#v:coiterW
  Like coiterT but produces Cofree (not CofreeT). Uses the comonad seed's
  extract as the annotation and the coalgebra's output as children seeds.

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [coalgebra...] [coalgebra wa])}
  ([coalgebra]
   (fn [wa] (coiterW coalgebra wa)))
  ([coalgebra wa]
   ;; Unlike coiterT, the result wraps Identity. Child comonad seeds feed the recursion, but only
   ;; their extracted values are kept as labels.
   (cofree (->CofreeF (extract wa) (map (coiterW coalgebra) (coalgebra wa))))))

;; ---- Traversals ----

(defn cofree-seq
  "cofree-seq :: ComonadCofree f w ⇒ w a → [w a]
  Pre-order traversal of a Cofree structure. Returns a lazy seq of all nodes.
  Works on any ComonadCofree instance (CofreeT, RoseTree, etc.).
  Stack-safe: uses an explicit work stack of sibling iterators instead of nested
  mapcat/concat. Each stack entry is a seq of siblings at one depth level."
  [t]
  ;; stack is a list of sibling seqs with the deepest level first. lazy-seq defers all work until
  ;; the next element is requested.
  (letfn [(walk [stack]
            (lazy-seq
              (loop [stack stack]
                (when (seq stack)
                  ;; An exhausted sibling seq at the top is dropped by the recur below, returning
                  ;; traversal to the parent's remaining siblings.
                  (if-let [siblings (seq (first stack))]
                    (let [t     (first siblings)
                          stack (cons (rest siblings) (rest stack))]
                      ;; Children go on top of the stack, so they are emitted before the remaining
                      ;; siblings, which gives pre-order. Example: root 1 with children 2 (child 4)
                      ;; and 3 emits 1, 2, 4, 3. The recursive walk sits inside lazy-seq, so the
                      ;; call stack does not grow with depth.
                      (cons t (walk (if-let [cs (seq (unwrap t))]
                                      (cons (lazy-seq cs) stack)
                                      stack))))
                    (recur (rest stack)))))))]
    ;; The initial stack has one level holding only the root.
    (walk (list (list t)))))

(defn fold-postorder
  "Post-order fold (catamorphism). φ is an algebra taking (annotation, seq-of-folded-children) → b.
  https://hackage.haskell.org/package/free/docs/Control-Comonad-Cofree.html
  Type: fold-postorder :: (a → Seq b → b) → Cofree f a → b

  Children are passed as a LAZY seq — φ can short-circuit by not consuming all children.
  Stack depth equals tree depth. This is inherent to post-order traversal in a strict
  language: children must be processed before the parent.

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [φ...] [φ w])}
  ([φ]
   (fn [w] (fold-postorder φ w)))
  ([φ w]
   ;; Children are folded through lazy map. Subtrees whose results φ never consumes are never
   ;; folded, while each consumed child adds a call-stack frame. Example: φ = (fn [a bs] (+ a
   ;; (reduce + bs))) on 1 with leaves 2 and 3 gives 6.
   (φ (extract w) (map (fold-postorder φ) (unwrap w)))))

(defn synthesize
  "Annotate every node with the folded value of its subtree, computed by algebra φ.
  φ :: (a → Seq b → b) — takes the node's label and a seq of children's synthesized
  values, returns the synthesized value for this node. Returns a Cofree where each
  node's annotation is the synthesized attribute.

  O(n) — single bottom-up pass. Each node is visited exactly once.

  > A synthesized attribute is computed from the values of attributes of the
  > children. — https://en.wikipedia.org/wiki/Attribute_grammar#Synthesized_attributes

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [φ...] [φ w])}
  ([φ]
   (fn [w] (synthesize φ w)))
  ([φ w]
   ;; The algebra returns a rebuilt Cofree node. cs are the already-synthesized child trees, so
   ;; (map extract cs) reads their new labels and cs itself becomes the new children. With a
   ;; summing φ, leaves 2 and 3 stay 2 and 3, and root 1 becomes 6.
   (fold-postorder
     (fn [label cs]
       (cofree (->CofreeF (φ label (map extract cs)) cs)))
     w)))

;; ---- Transformations ----

(defn hoistCofreeT
  "hoistCofreeT :: (Functor f, Comonad w) ⇒ (∀x. w x → w' x) → CofreeT f w a → CofreeT f w' a
  https://hackage.haskell.org/package/free/docs/Control-Comonad-Trans-Cofree.html#v:hoistCofreeT
  Apply a natural transformation φ between comonads, changing the underlying
  comonad of a CofreeT. φ should be a comonad morphism (preserve extract/extend)."
  [phi t]
  ;; fmap runs before phi, so every layer's children are hoisted recursively while w is still the
  ;; original comonad. phi then converts the outer layer, and labels are kept unchanged.
  (->CofreeT
    (phi (fmap (fn [fa]
                (->CofreeF (headF fa)
                           (fmap #(hoistCofreeT phi %)
                                 (tailF fa))))
              (runCofreeT t)))))

(defn lower
  "lower :: (Functor w) ⇒ CofreeT f w a → w a
  https://hackage.haskell.org/package/free/docs/Control-Comonad-Trans-Cofree.html
  Strip the Cofree layering, projecting the focused annotation at each position
  of the underlying comonad w. Equivalent to Haskell's ComonadTrans lower."
  [cofreeT]
  ;; Replaces each CofreeF inside w with its label, leaving the shape of w intact.
  (fmap headF (runCofreeT cofreeT)))

;; ---- Protocol extensions ----

#?(:clj
   (do

(clojure.core/extend CofreeF
  Bifoldable
  {:-bifoldMap (fn [ta a->m b->m]
                 ;; Folds the head first and the tails after, joined with <>. When tails is nil or
                 ;; empty, the head result is returned alone, so no empty monoid value is needed.
                 (let [head-result (a->m (headF ta))
                       tails-val (tailF ta)]
                   (if (seq tails-val)
                     (<> head-result (foldMap b->m tails-val))
                     head-result)))}
  Bitraversable
  {:-bitraverse (fn [ta a->fc b->fd]
                  (let [head (headF ta) tails-val (tailF ta)]
                    (if (seq tails-val)
                      ;; A non-empty tails combines the head effect and the traversed tails with
                      ;; liftA2. Empty tails only run the head effect and rebuild with [], so an
                      ;; empty container of any kind comes back as a vector and no pure is needed.
                      (liftA2 ->CofreeF (a->fc head) (traverse b->fd tails-val))
                      (fmap (fn [h] (->CofreeF h [])) (a->fc head)))))})

(clojure.core/extend CofreeF
  Foldable
  {:-foldMap (fn [ta a->m]
               ;; Folds only the tails, since the head is not the functor's parameter. On a leaf
               ;; this delegates to foldMap of an empty container.
               (foldMap a->m (tailF ta)))}
  FoldableToList
  {:-toList (fn [ta] (toList (tailF ta)))})

(clojure.core/extend CofreeT
  Foldable
  {:-foldMap (fn [ta a->m]
               ;; Folds each node's label and then each child CofreeT recursively, left to right,
               ;; matching the pre-order of toList. Leaves take the head-only branch of bifoldMap.
               (foldMap (fn [cf] (bifoldMap a->m (foldMap a->m) cf))
                        (runCofreeT ta)))}
  FoldableToList
  {:-toList (fn [ta] (map extract (cofree-seq ta)))})

(clojure.core/extend CofreeF
  Traversable
  {:-traverse (fn [ta a->fb]
                (let [head (headF ta)]
                  ;; The head is copied unchanged into every rebuilt layer; only the tails go
                  ;; through the traversal.
                  (fmap (fn [new-tails] (->CofreeF head new-tails))
                        (traverse a->fb (tailF ta)))))})

(clojure.core/extend CofreeT
  Traversable
  {:-traverse (fn [ta a->fb]
                ;; Traverses w, bitraversing each layer: the label gets a->fb and the children get
                ;; a recursive (traverse a->fb). fmap ->CofreeT rewraps the traversed w inside the
                ;; resulting applicative.
                (fmap ->CofreeT
                      (traverse (fn [cf] (bitraverse a->fb (traverse a->fb) cf))
                                (runCofreeT ta))))}))

   :cljs
   (do

;; Same logic as the JVM extensions above, including the empty-tails branches.
(extend-type CofreeF
  Bifoldable
  (-bifoldMap [ta a->m b->m]
    (let [head-result (a->m (headF ta))
          tails-val (tailF ta)]
      (if (seq tails-val)
        (<> head-result (foldMap b->m tails-val))
        head-result)))
  Bitraversable
  (-bitraverse [ta a->fc b->fd]
    (let [head (headF ta) tails-val (tailF ta)]
      (if (seq tails-val)
        (liftA2 ->CofreeF (a->fc head) (traverse b->fd tails-val))
        (fmap (fn [h] (->CofreeF h [])) (a->fc head))))))

(extend-type CofreeF
  Foldable
  (-foldMap [ta a->m]
    (foldMap a->m (tailF ta)))
  FoldableToList
  (-toList [ta] (toList (tailF ta))))

;; Same recursion as the JVM CofreeT Foldable, with toList again taken from cofree-seq.
(extend-type CofreeT
  Foldable
  (-foldMap [ta a->m]
    (foldMap (fn [cf] (bifoldMap a->m (foldMap a->m) cf))
             (runCofreeT ta)))
  FoldableToList
  (-toList [ta] (map extract (cofree-seq ta))))

(extend-type CofreeF
  Traversable
  (-traverse [ta a->fb]
    (let [head (headF ta)]
      (fmap (fn [new-tails] (->CofreeF head new-tails))
            (traverse a->fb (tailF ta))))))

;; Same rewrap-after-traverse order as the JVM CofreeT Traversable.
(extend-type CofreeT
  Traversable
  (-traverse [ta a->fb]
    (fmap ->CofreeT
          (traverse (fn [cf] (bitraverse a->fb (traverse a->fb) cf))
                    (runCofreeT ta)))))))

(defn- countdown-coiter
  "Coalgebra for coiterT: produces a linear chain counting down to 0.
  Uses Delay as the comonad seed — tests CofreeT transformer behavior."
  [wa]
  ;; Reads the Delay with extract. A positive n yields one child holding n-1; zero or a negative
  ;; value yields no children. Example: (delay 3) unfolds into the chain 3, 2, 1, 0.
  (let [n (extract wa)]
    (if (pos? n)
      [(delay (dec n))]
      [])))

(defn- branching-coiter
  "Coalgebra for coiterT: produces a binary tree counting down.
  Each node spawns two children (n-1, n-1) until 0."
  [wa]
  ;; Both children carry n-1, so seed n gives a complete binary tree of 2^(n+1)-1 nodes. For
  ;; example, n = 2 gives 7 nodes.
  (let [n (extract wa)]
    (if (pos? n)
      [(delay (dec n)) (delay (dec n))]
      [])))
