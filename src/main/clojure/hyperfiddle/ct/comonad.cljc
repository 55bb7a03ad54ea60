;; Defines a Comonad protocol with public wrappers that put the function first in the Haskell
;; style, plus combinators built only from those wrappers: liftW, =>>, the two Cokleisli
;; compositions and wfix. It also defines boolean predicates that check the comonad laws with =,
;; and default bodies for deriving one core operation from the other. Every combinator reduces to
;; extract, duplicate or extend, and extend swaps its arguments before calling the instance's
;; -extend. The file ends by registering clojure.lang.Delay as an instance. clojure.core/extend is
;; excluded so this namespace's extend can take that name.
(ns ^{:doc "Comonad \u2014 the categorical dual of Monad.
  https://hackage.haskell.org/package/comonad/docs/Control-Comonad.html

  While Monad lets you inject values into computational contexts (return/pure)
  and chain dependent computations (bind/>>=), Comonad provides the dual:
  observe a value inside a context (extract) and spread a context-dependent
  computation across all sub-contexts (extend/=>>).

  Monad builds up structure from values. Comonad tears structure apart into
  observations.

  \u2500\u2500 Superclass \u2500\u2500
  Functor \u2192 Comonad (NOT through Applicative \u2014 they're independent branches).
  Store is a Comonad but not an Applicative (pure would need extra constraints
  on the state type).

  \u2500\u2500 Core operations \u2500\u2500
    extract   :: w a \u2192 a              Observe the focused value
    duplicate :: w a \u2192 w (w a)        Replace each focus with its sub-context
    extend    :: (w a \u2192 b) \u2192 w a \u2192 w b  Apply f at every sub-context
    =>>       :: w a \u2192 (w a \u2192 b) \u2192 w b  Flipped extend (pipeline form)

  \u2500\u2500 Minimal complete definition \u2500\u2500
  extract + (duplicate | extend). The other is derived:
    extend f  = fmap f \u2218 duplicate   (see extend-via-duplicate)
    duplicate = extend identity       (see duplicate-via-extend)
  CAUTION: defining both via the other creates infinite mutual recursion.

  \u2500\u2500 Laws (extend form \u2014 Haskell's canonical) \u2500\u2500
  ;; Left identity \u2014 extract is the identity for extend
  (= (extend extract w) w)

  ;; Right identity \u2014 extract projects the result of extend
  (= (extract (extend f w)) (f w))

  ;; Associativity \u2014 extend composes
  (= (extend f (extend g w)) (extend (comp f (extend g)) w))

  \u2500\u2500 Equivalent laws (duplicate form) \u2500\u2500
  (= (extract (duplicate w)) w)
  (= (fmap extract (duplicate w)) w)
  (= (duplicate (duplicate w)) (fmap duplicate (duplicate w)))

  \u2500\u2500 Derived coherence \u2500\u2500
  ;; Functor consistency \u2014 fmap derivable from extend + extract
  (= (fmap f w) (extend (comp f extract) w))

  \u2500\u2500 Monad \u2194 Comonad duality \u2500\u2500
    Monad          Comonad       Args
    return/pure    extract       \u2014
    join           duplicate     \u2014
    >>=/bind       =>>           value-first
    =<<            extend        function-first
    >=>            =>=           L\u2192R composition
    <=<            =<=           R\u2192L composition
  Key: extend is the =<< analog (function-first), NOT >>=.

  \u2500\u2500 Instance catalog \u2500\u2500
  In this file:  Delay (bimonad)
  Other files:   RoseTree (rose_tree.cljc), CofreeT (cofree.cljc),
                 Store (store.cljc), HFQLT (interpreter.cljc),
                 Thunk (experiments/thunk.cljc)

  \u2500\u2500 Connection to optics \u2500\u2500
  A Lens is simultaneously a getter and a setter; Store captures the same
  idea at the type level. extract is the getter, seek is the setter, and
  experiment explores multiple positions at once via a functor.

  \u2500\u2500 Not implemented \u2500\u2500
  ComonadApply (Haskell: class Comonad w => ComonadApply w):
    <@>    :: w (a \u2192 b) \u2192 w a \u2192 w b
    liftW2 :: (a \u2192 b \u2192 c) \u2192 w a \u2192 w b \u2192 w c
  The comonadic Applicative \u2014 combines comonadic values at their current
  position without needing pure. Useful for zippers (merge two focused
  views), streams (pointwise combination), and day convolution. Not added
  because no consumer exists in the codebase, and Store's experiment covers
  the multi-position query use case more directly. See kfix (Foner), which
  requires ComonadApply.

  cfix (Orchard & Yoshida comonadic fixed point):
    cfix :: (w a \u2192 a) \u2192 w a
    cfix f = extend f (cfix f)
  Produces the entire comonadic context of a fixed point. Not implemented
  because strict evaluation diverges: (extend f (cfix f)) evaluates (cfix f)
  eagerly before extend can wrap it. wfix avoids this because extract returns
  a function that receives the recursive context as an argument \u2014 the caller
  controls when (and whether) to force it."}
  hyperfiddle.ct.comonad
  (:refer-clojure :exclude [extend])
  (:require [hyperfiddle.ct.functor :refer [Functor fmap]]
            [hyperfiddle.ct.function :refer [flip]]
            [hyperfiddle.ct.clojure-helpers :refer [ensure-superclass! curry]]
            [hyperfiddle.rcf :refer [tests]]))

;; Protocol dispatch is on the first argument, the comonadic value, so each method takes Wa first
;; and -extend takes the value before the function.
(defprotocol Comonad
  "Comonad typeclass — the dual of Monad.
  https://hackage.haskell.org/package/comonad/docs/Control-Comonad.html#t:Comonad

  Three operations: extract (observe), duplicate (nest), extend (spread).
  All instances must also be Functors (enforced via ensure-superclass!).

  Minimal complete definition: -extract + (-duplicate | -extend).
  The other can be derived:
    -extend via:    (fmap f (duplicate wa))   — see extend-via-duplicate
    -duplicate via: (extend identity wa)       — see duplicate-via-extend
  Defining BOTH as derived creates infinite recursion.

  NOTE: protocol methods have self first (Clojure convention), but the public
  extend function has function first (Haskell convention). This is unlike Monad
  where bind and -bind share the same (value, function) argument order."
  (-extract [Wa] "extract :: w a → a. Observe the focused value.")
  (-duplicate [Wa] "duplicate :: w a → w (w a). Replace each focus with its sub-context.")
  (-extend [Wa wa->b] "extend :: (w a → b) → w a → w b. Apply f at every sub-context."))

;; This runs once when the namespace loads, after the protocol exists and before the Delay instance
;; below is registered.
(ensure-superclass! Comonad Functor)

(defn extract
  "Observe the focused value inside a comonadic context.
  https://hackage.haskell.org/package/comonad/docs/Control-Comonad.html#v:extract
  extract :: Comonad w => w a → a
  Dual of Monad’s return/pure."
  [Wa]
  ;; extract is passed as a first-class value by liftW, wfix and several law predicates, so it must
  ;; stay a plain one-argument function.
  (-extract Wa))

(defn duplicate
  "Replace each position’s value with the entire sub-context rooted there.
  https://hackage.haskell.org/package/comonad/docs/Control-Comonad.html#v:duplicate
  duplicate :: Comonad w => w a → w (w a)
  Dual of Monad’s join. Where join flattens, duplicate nests."
  [Wa]
  ;; extend-via-duplicate and the duplicate-form laws call this. An instance must not build
  ;; -duplicate from duplicate-via-extend while also building -extend from extend-via-duplicate, or
  ;; the two calls loop forever.
  (-duplicate Wa))

(defn extend
  "Apply a context-consuming function at every sub-context, producing a new
  structure with the same shape. A.k.a. cobind — dual of monadic bind.
  https://hackage.haskell.org/package/comonad/docs/Control-Comonad.html#v:extend
  extend :: Comonad w => (w a → b) → w a → w b
  W stands for Comonad, as an upside down M.
  extend is the =<< analog (function-first). =>> is the >>= analog (value-first).
  No postcondition needed (unlike Monad’s valid-bind-return-value?): f returns
  a plain b, and the implementation controls the output comonad type.

  Curried – arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [wa->b...] [wa->b Wa])}
  ;; Returns a closure that waits for the value. liftW, =>= and the associativity law all rely on
  ;; this arity.
  ([wa->b] (fn [Wa] (extend wa->b Wa)))
  ;; The arguments are swapped here because protocol dispatch needs the value first. For a Delay d,
  ;; (extend f d) becomes (-extend d f), which returns (delay (f d)).
  ([wa->b Wa] (-extend Wa wa->b)))

(defn liftW
  "Lift a pure function into a Comonad. Defined as extend (f . extract).
  https://hackage.haskell.org/package/comonad/docs/Control-Comonad.html#v:liftW
  liftW :: Comonad w => (a → b) → w a → w b
  For lawful instances, liftW f = fmap f (by the fmap-extend coherence law).
  Exists as the proof witness that Functor is a superclass of Comonad."
  ([a->b]    (extend (comp a->b extract)))
  ;; f only sees the extracted focus, never the context. For example, (liftW inc (delay 1)) gives a
  ;; delay whose body forces the original delay and returns 2 when it is forced.
  ([a->b Wa] (extend (comp a->b extract) Wa)))

;; This takes no curried arity, so both arguments must be supplied at once.
(defn =>>
  "Comonadic bind — flipped extend. Value-first for pipeline threading.
  https://hackage.haskell.org/package/comonad/docs/Control-Comonad.html#v:-61--62--62-
  =>> :: Comonad w => w a → (w a → b) → w b
  Dual of Monad’s >>= (bind). Both are value-first."
  [Wa wa->b] (extend wa->b Wa))

;; (extend f) is the curried closure, so the composed function first spreads f across w and then
;; hands the whole resulting w b to g. For a Delay d this gives (g (delay (f d))).
(defn =>=
  "Left-to-right Cokleisli composition.
  https://hackage.haskell.org/package/comonad/docs/Control-Comonad.html#v:-61--62--61-
  =>= :: Comonad w => (w a → b) → (w b → c) → w a → c
  Dual of Monad’s >=> (Kleisli composition)."
  [f g] (comp g (extend f)))

(def =<=
  "Right-to-left Cokleisli composition — flipped =>=.
  https://hackage.haskell.org/package/comonad/docs/Control-Comonad.html#v:-61--60--61-
  =<= :: Comonad w => (w b → c) → (w a → b) → w a → c
  Dual of Monad’s <=< (reverse Kleisli composition)."
  ;; A def evaluated once at load, so it must stay below =>=. flip swaps the two arguments, so (=<=
  ;; g f) behaves as (=>= f g).
  (flip =>=))

(defn wfix
  "Comonadic fixed point — Menendez (1988).
  https://hackage.haskell.org/package/comonad/docs/Control-Comonad.html#v:wfix
  wfix :: Comonad w => w (w a → a) → a
  Given a comonadic context of self-referential computations, produce the
  fixed-point value. Each position holds a function (w a → a) that can read
  from the result context; wfix extracts the focused function and applies it
  to the recursively extended context.

  Termination depends on the comonad's structure:
  - Store/CofreeT: per-position laziness — peeking cell A from cell B
    independently evaluates A without forcing B's own recursion. Terminates
    when the dependency graph is acyclic (each chain reaches a constant).
  - Delay: single position — 'reading from context' IS 'forcing
    the recursion'. Terminates only if the function ignores its argument.

  Dual of mfix (monadic fixed point), but the mechanism differs:
  mfix ties a knot inside a monadic computation (lazy value-level feedback).
  wfix ties a knot across comonadic positions (lazy structure-level feedback).

  The canonical use case is Store-as-spreadsheet: a Store of formulas where
  each formula can read other cells' converged values via the result Store."
  [w]
  ;; (extend wfix w) builds the result context by applying wfix at every sub-context, and the
  ;; extracted focus function consumes that context. For Delay, extend yields an unforced (delay
  ;; (wfix w)), so forcing it re-enters wfix on the same w. Example: w = (delay (fn [_] 5)) returns
  ;; 5 without ever forcing the context.
  ((extract w) (extend wfix w)))

;; The predicates compare with Clojure =, which uses object identity for types without value
;; equality, such as clojure.lang.Delay. On such types they compare objects rather than contents.
(defn left-identity-law
  "extend extract = id.
  Extending with extract produces the original structure.
  Dual of Monad right-identity: (>>= m return) = m.
  Duplicate form: (extract (duplicate w)) = w."
  [w] (= (extend extract w) w))

;; f is invoked twice, once inside extend at the focus and once directly, so the comparison is only
;; meaningful for a pure f.
(defn right-identity-law
  "extract ∘ extend f = f.
  Extracting from an extended structure is the same as applying f directly.
  Dual of Monad left-identity: (>>= (return a) k) = (k a).
  Duplicate form: (fmap extract (duplicate w)) = w."
  [f w] (= (extract (extend f w)) (f w)))

;; (extend g) uses the curried arity, so the right side applies f to a context produced by
;; extending g.
(defn associativity-law
  "extend f ∘ extend g = extend (f ∘ extend g).
  Two extends compose into a single extend.
  Dual of Monad associativity.
  Duplicate form: (duplicate (duplicate w)) = (fmap duplicate (duplicate w))."
  [f g w] (= (extend f (extend g w)) (extend (comp f (extend g)) w)))

;; Duplicate law variants and derived witnesses.

(defn extract-duplicate-law
  "extract ∘ duplicate = id.
  Extracting from a duplicated structure recovers the original.
  Extend form: (extend extract w) = w (left-identity-law)."
  [w] (= (extract (duplicate w)) w))

;; This uses fmap from the Functor protocol, so the instance must implement Functor as well as
;; Comonad.
(defn fmap-extract-duplicate-law
  "fmap extract ∘ duplicate = id.
  Mapping extract over a duplicated structure recovers the original.
  Extend form: (extract (extend f w)) = (f w) (right-identity-law)."
  [w] (= (fmap extract (duplicate w)) w))

;; The right side maps duplicate over an already duplicated structure, so duplicate runs at two
;; nesting levels.
(defn duplicate-duplicate-law
  "duplicate ∘ duplicate = fmap duplicate ∘ duplicate.
  Coassociativity — two duplicates commute with fmap duplicate.
  Extend form: associativity-law."
  [w] (= (duplicate (duplicate w)) (fmap duplicate (duplicate w))))

;; For Delay, (fmap inc (delay 1)) must equal a delay whose body is (inc (extract d)). As with the
;; other predicates, that outcome depends on how = treats the instance's values.
(defn fmap-extend-law
  "fmap f = extend (f ∘ extract).
  Functor's fmap is derivable from Comonad. Witnesses Functor as superclass.
  Dual of Monad's fmap-bind: (fmap f m) = (>>= m (comp return f)).
  Derived — follows from the three core laws, not an independent axiom."
  [f w] (= (fmap f w) (extend (comp f extract) w)))

;; The value comes first, matching -extend's parameter order, so an instance can use it directly as
;; (-extend [wa f] (extend-via-duplicate wa f)).
(defn extend-via-duplicate
  "Default -extend from -duplicate and fmap.
  extend f = fmap f ∘ duplicate
  Use as the body of -extend when duplicate is your primitive definition.
  CAUTION: requires -duplicate to be primitively defined, not via duplicate-via-extend."
  [wa f] (fmap f (duplicate wa)))

;; Passing identity as the context-consuming function makes each position's result its own
;; sub-context, which is exactly what duplicate means.
(defn duplicate-via-extend
  "Default -duplicate from -extend.
  duplicate = extend identity
  Use as the body of -duplicate when extend is your primitive definition.
  CAUTION: requires -extend to be primitively defined, not via extend-via-duplicate."
  [wa] (extend identity wa))

;; This is written fully qualified because the namespace excludes clojure.core/extend. -extract
;; forces the delay. -duplicate wraps D itself, so forcing the outer delay returns D still
;; unforced. -extend defers f until the new delay is forced, and f receives the delay D rather than
;; its value. Example: extracting (extend (fn [d] (inc (extract d))) (delay 1)) gives 2, and
;; because delays cache, f runs only on that first force.
(clojure.core/extend clojure.lang.Delay
  Comonad
  {:-extract (fn [D] (force D))
   :-duplicate (fn [D] (delay D))
   :-extend (fn [D f] (delay (f D)))})
