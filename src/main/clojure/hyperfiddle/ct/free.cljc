;; FreeT holds one monadic layer m whose value is either a PureF leaf or a FreeF branch of child
;; FreeT values, the monad's type token m-ctx, and Clojure metadata. runFreeT peels the layer
;; through the IFreeT protocol, so wrappers such as hfql2.forms' FormT can stand in for a FreeT.
;; Equality compares the layer and the token and ignores metadata, like Clojure collections.
(ns ^{:doc "FreeT — the free monad transformer, dual of CofreeT.
   https://hackage.haskell.org/package/free/docs/Control-Monad-Trans-Free.html

   FreeT f m a = m (FreeF f a (FreeT f m a))
   FreeF f a b = PureF a | FreeF (f b)

   Where a CofreeT node has a value AND children, a FreeT node has a value
   (PureF leaf) OR children (FreeF branch). hyperfiddle.ct.zap turns the first
   into the second and back.

     ->FreeT   :: m (FreeF f a (FreeT f m a)) → MonadToken → meta → FreeT f m a
     runFreeT  :: FreeT f m a → m (FreeF f a (FreeT f m a))
     ->PureF   :: a → FreeF f a b        field `a`
     ->FreeF   :: f b → FreeF f a b      field `fb`
     pure-f?, free-f?

   Instances: Functor (maps the leaves, through m and f), IObj/IMeta."}
  hyperfiddle.ct.free
  (:require [hyperfiddle.ct.functor :refer [Functor fmap]]))

(defprotocol IFreeT
  "Destructor for FreeT — Haskell's runFreeT newtype unwrapper."
  (-runFreeT [this] "runFreeT :: FreeT f m a → m (FreeF f a (FreeT f m a))"))

(defn runFreeT [freeT] (-runFreeT freeT))

(deftype PureF [a]
  Object
  (hashCode [_] (unchecked-add-int (int (hash "PureF")) (int (hash a))))
  (equals [_ other] (and (instance? PureF other) (= a (.-a ^PureF other))))
  (toString [_] (str "#PureF[" (pr-str a) "]")))

(deftype FreeF [fb]
  Functor
  (-fmap [_ f] (FreeF. (fmap f fb)))
  Object
  (hashCode [_] (unchecked-add-int (int (hash "FreeF")) (int (hash fb))))
  (equals [_ other] (and (instance? FreeF other) (= fb (.-fb ^FreeF other))))
  (toString [_] (str "#FreeF[" (if (counted? fb) (str (count fb) " children") "...") "]")))

(defn pure-f? [x] (instance? PureF x))
(defn free-f? [x] (instance? FreeF x))

(deftype FreeT [m m-ctx _meta]
  IFreeT
  (-runFreeT [_] m)

  clojure.lang.IObj
  (withMeta [_ meta'] (FreeT. m m-ctx meta'))
  clojure.lang.IMeta
  (meta [_] _meta)

  Functor
  ;; A leaf's value is mapped; a branch maps each child FreeT, lazily when the children are a
  ;; lazy seq. Metadata stays on this node, and children keep their own.
  (-fmap [_ f]
    (FreeT. (fmap (fn [ff] (if (pure-f? ff)
                             (PureF. (f (.-a ^PureF ff)))
                             (fmap #(fmap f %) ff)))
              m)
      m-ctx
      _meta))

  Object
  (hashCode [_] (unchecked-add-int (int (hash "FreeT")) (int (hash m))))
  (equals [_ other] (and (instance? FreeT other)
                      (= m (.-m ^FreeT other))
                      (= m-ctx (.-m-ctx ^FreeT other))))
  (toString [_] "#FreeT[...]"))

(doseq [t [PureF FreeF FreeT]]
  (defmethod print-method t [v ^java.io.Writer w] (.write w (.toString ^Object v))))
