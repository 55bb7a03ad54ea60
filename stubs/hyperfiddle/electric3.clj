;; Stand-in for hyperfiddle.electric3, the client/server reactive UI framework. Here it is a plain,
;; eager, JVM-only renderer: e/defn is defn, client/server blocks just run, tables (e/amb, e/for)
;; are eager Amb values, and boot-server renders the entrypoint to an HTML string per browser
;; message. `(atom x)` written in an e/defn / e/fn body is mounted: the same atom is returned on each
;; render of one session at the same place in the call tree (call sites and e/for keys).
(ns hyperfiddle.electric3
  (:refer-clojure :exclude [defn fn for declare])
  (:require [clojure.edn :as edn]
            [clojure.string :as str]
            [clojure.walk :as walk]
            [hyperfiddle.incseq]))

(def ^:dynamic http-request nil)
(def ^:dynamic *exports* {})
(def ^:dynamic *bindings* {})

;;; Render context, bound by boot-server for each render

(def ^:dynamic -session "atom {mount-path -> atom}" nil)
(def ^:dynamic -path [])
(def ^:dynamic -calls nil)
(def ^:dynamic -message "the browser message being rendered" nil)
(def ^:dynamic -root "the page's root node" nil)
(def ^:dynamic -render "volatile map of per-render counters" nil)

(clojure.core/defn -document-body [] -root)

(clojure.core/defn- child-path [site]
  (let [n (get @-calls site 0)]
    (vswap! -calls assoc site (inc n))
    (conj -path [site n])))

(clojure.core/defn -frame
  "Runs f as a child frame of the current one, named by its call site."
  [site f]
  (if -session
    (binding [-path (child-path site) -calls (volatile! {})] (f))
    (f)))

(clojure.core/defn -mounted
  "The session's value at this call site, made once by (make)."
  [site make]
  (if-let [s -session]
    (let [k (child-path site)]
      (or (get @s k)
          (get (swap! s (clojure.core/fn [m] (if (contains? m k) m (assoc m k (make))))) k)))
    (make)))

(clojure.core/defn- mount-atoms [form]
  (cond
    (and (seq? form) (= 'quote (first form))) form
    (and (seq? form) (#{'atom 'clojure.core/atom} (first form)))
    `(-mounted '~(gensym "atom") (clojure.core/fn [] (atom ~@(map mount-atoms (rest form)))))
    (and (seq? form) (seq form)) (with-meta (apply list (map mount-atoms form)) (meta form))
    (vector? form) (with-meta (mapv mount-atoms form) (meta form))
    (map? form) (with-meta (into {} (map (clojure.core/fn [[k v]] [(mount-atoms k) (mount-atoms v)])) form) (meta form))
    :else form))

(clojure.core/defn- arities [site more]
  (let [more (if (vector? (first more)) [more] more)]
    (map (clojure.core/fn [[params & body]]
           `(~params (-frame '~site (clojure.core/fn [] ~@(mount-atoms body)))))
      more)))

(defmacro defn
  "A plain function of its arguments."
  [name & more]
  (let [[doc more] (if (string? (first more)) [[(first more)] (rest more)] [nil more])
        [attr more] (if (map? (first more)) [[(first more)] (rest more)] [nil more])]
    `(clojure.core/defn ~name ~@doc ~@attr ~@(arities (symbol (str *ns*) (str name)) more))))

(defmacro fn [& more]
  (let [[nm more] (if (symbol? (first more)) [[(first more)] (rest more)] [nil more])]
    `(clojure.core/fn ~@nm ~@(arities (gensym "fn") more))))

(defmacro declare [sym]
  `(def ~(vary-meta sym assoc :dynamic true)))

(defn- document-body [body]
  (walk/postwalk-replace {'js/document.body `(-document-body)} body))

(defmacro client [& body] `(do ~@(document-body body)))
(defmacro server [& body] `(do ~@(document-body body)))

;; Derefs once; unlike Electric's e/watch, which updates its dependents on every change of the ref,
;; a change shows here only on the next message.
(clojure.core/defn watch [ref] @ref)
(clojure.core/defn Snapshot [x] x)
(clojure.core/defn Reconcile [x] x)
;; Runs thunk on the calling thread and returns its value at once, whereas Electric's e/Offload
;; runs it on another thread and yields the result when it is ready.
(clojure.core/defn Offload [thunk] (thunk))

;;; Tables

(defrecord Amb [xs])

(clojure.core/defn -items "The values of a table." [x]
  (if (instance? Amb x) (:xs x) [x]))

(clojure.core/defn amb
  "Table of every branch's values; a table of one is its value."
  [& xs]
  (let [xs (into [] (mapcat -items) xs)]
    (if (= 1 (count xs)) (first xs) (->Amb xs))))

(clojure.core/defn as-vec [x] (vec (-items x)))

(defrecord Keyed [kf items])

(clojure.core/defn diff-by [kf coll] (->Keyed kf (vec coll)))

(clojure.core/defn -for [site table f]
  (let [{:keys [kf items]} (cond (instance? Keyed table) table
                                 (sequential? table) {:items table}
                                 :else {:items (-items table)})
        base (when -session (child-path site))]
    (apply amb
      (doall
        (map-indexed (clojure.core/fn [i x]
                       (if base
                         (binding [-path (conj base [:item (if kf (kf x) i)]) -calls (volatile! {})] (f x))
                         (f x)))
          items)))))

(defmacro for
  "Maps body eagerly over the items of each table; a table of the bodies' values."
  [bindings & body]
  (if (empty? bindings)
    `(do ~@body)
    (let [[b expr & more] bindings]
      `(-for '~(gensym "for") ~expr (clojure.core/fn [~b] (for [~@more] ~@body))))))

(clojure.core/defn pure
  "A flow (seq of diffs) of the table x."
  [x]
  (let [xs (-items x)]
    [{:grow (count xs) :degree (count xs) :shrink 0 :permutation {}
      :change (zipmap (range) xs) :freeze #{}}]))

(clojure.core/defn join
  "The table a flow of diffs ends at."
  [diffs]
  (apply amb
    (reduce (clojure.core/fn [v {:keys [grow shrink change]}]
              (reduce-kv assoc (subvec (into v (repeat grow nil)) 0 (- (+ (count v) grow) shrink)) change))
      [] diffs)))

;;; HTML nodes

(clojure.core/defn -node [tag] {:tag tag :attrs (java.util.LinkedHashMap.) :children (volatile! [])})

(clojure.core/defn -append! [parent child] (when parent (vswap! (:children parent) conj child)) child)

(clojure.core/defn -escape [s]
  (-> (str s) (str/replace "&" "&amp;") (str/replace "<" "&lt;") (str/replace ">" "&gt;")
      (str/replace "\"" "&quot;")))

(def ^:private void-tags #{"input" "br" "hr" "img" "meta" "link"})

(clojure.core/defn -html
  "HTML text of a node (a string child is text)."
  [node]
  (if (string? node)
    (-escape node)
    (let [{:keys [tag attrs children]} node]
      (str "<" tag
           (apply str (map (clojure.core/fn [[k v]] (if (true? v) (str " " k) (str " " k "=\"" (-escape v) "\""))) attrs))
           ">"
           (when-not (void-tags tag)
             (str (apply str (map -html @children)) "</" tag ">"))))))

;;; Entry

(clojure.core/defn boot-server
  "Returns a function of one browser message (EDN text or map) to the page's HTML. Atoms mounted
   by the entrypoint live as long as the returned function. A message with :form is rendered
   once with it (the submit) and once without, which is returned."
  [_opts Entry & args]
  (let [session (atom {})
        render (clojure.core/fn [msg]
                 (let [root (-node "body")]
                   (binding [-session session -path [] -calls (volatile! {}) -message msg
                             -root root -render (volatile! {})]
                     (apply Entry args))
                   (apply str (map -html @(:children root)))))]
    (clojure.core/fn [msg]
      (let [msg (if (string? msg) (edn/read-string msg) msg)]
        (when (:form msg) (render msg))
        (render (dissoc msg :form))))))
