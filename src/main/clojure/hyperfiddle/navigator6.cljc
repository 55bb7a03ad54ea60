;; The navigator root: the fiddles index, and each sitemap entry's page. A partial query first
;; shows a form for its parameters; the result renders as a table (a collection) or a dt/dd list
;; (a map or object), each cell a link into the value when selection2 can address it.
(ns hyperfiddle.navigator6
  "HFQL navigator UI."
  (:require [hyperfiddle.electric3 :as e]
            [hyperfiddle.electric-dom3 :as dom]
            [hyperfiddle.router5 :as router]
            [hyperfiddle.hfql2 :as hfql]
            [hyperfiddle.ct.either :as either]
            [hyperfiddle.ct.pair :as pair]
            [hyperfiddle.navigator6.arg :as arg]
            [hyperfiddle.navigator6.electric-forms :as ef]
            [hyperfiddle.navigator6.rendering :as rendering]
            [hyperfiddle.navigator6.selection2 :as selection]
            [hyperfiddle.navigator6.state :as state]))

;; Collapses an Either for display: a Throwable Left to its message, any other Left to str, a Right
;; to its value.
(defn- value [either] (either/either #(if (instance? Throwable %) (ex-message %) (str %)) identity either))

(defn- href
  "Link into `point`, the index-th row's cell (or row), through its selection coordinates."
  [route point index]
  ;; coords is (column, form); the link is built only when form is a seq and not a current-point
  ;; form.
  (let [coords (selection/symbolic-selection-coordinates point index)
        form (pair/snd coords)]
    (when (and (seq? form) (not= `hfql/current-point (first form)))
      ;; Keeps only the route's first element and appends [column form], so a previous selection is
      ;; replaced, e.g. [entry [nil (hyperfiddle.hfql2/nth 1)]].
      (router/encode (conj (vec (take 1 route)) [(pair/fst coords) form])))))

(defn- rows
  "Rows of a collection point: one per element, or nil when the point is no collection."
  [point]
  ;; Two cases give rows: a many-traversal's own steps, or a traversal whose first step is a pull
  ;; over a sequential value, one row per element with % set to it; a Left renders as a string, so
  ;; it yields nil.
  (let [[step] (hfql/next-steps point)]
    (cond
      (hfql/multiplicity-many? point) (vec (hfql/next-steps point))
      (and (hfql/traversal? point) (hfql/pull? step) (sequential? (value (hfql/value-at-point step))))
      (mapv (fn [x] (hfql/update-scope step assoc '% x)) (value (hfql/value-at-point step))))))

(e/defn Cell [route point index]
  ;; A Left shows as an error span; a nil index means the cell gets no link.
  (let [v (hfql/nav* point)]
    (if (either/left? v)
      (dom/span (dom/props {:class "error"}) (dom/text (value v)))
      (rendering/HrefCell (when index (href route point index)) (value v)))))

(e/defn Table [route rows]
  (dom/table
    ;; Column headers come from the first row's steps, so all rows are rendered under them; no rows
    ;; means no header cells.
    (dom/thead (dom/tr (e/for [c (vec (some-> (first rows) hfql/next-steps))]
                         (dom/th (dom/text (pr-str (hfql/display-edge (hfql/symbolic-edge c))))))))
    (dom/tbody
      (e/for [[i row] (map-indexed vector rows)]
        (dom/tr (e/for [c (hfql/next-steps row)]
                  (dom/td (Cell route c i))))))))

(e/defn Point
  "A query point's result: a collection as a table, a row or map as a dt/dd list, else a cell."
  [route point]
  (let [rs (rows point)
        v (hfql/nav* point)]
    (cond
      rs (Table route rs)
      (hfql/pull? point) (dom/dl (e/for [c (hfql/next-steps point)]
                                   (dom/dt (dom/text (pr-str (hfql/display-edge (hfql/symbolic-edge c)))))
                                   (dom/dd (Cell route c nil))))
      (hfql/traversal? point) (Point route (first (hfql/next-steps point)))
      ;; Keys of a plain map value render with pr-str and the values as cells without links.
      (map? (value v)) (dom/dl (e/for [[k x] (seq (value v))]
                                 (dom/dt (dom/text (pr-str k)))
                                 (dom/dd (rendering/HrefCell nil x))))
      :else (Cell route point nil))))

(e/defn Selected
  "The point `coords` ([column form]) designates in the collection under `point`."
  [route point [column form]]
  ;; Coordinates are resolved against the first row only; a nil row passes a nil point on to Point.
  (let [row (first (rows point))]
    (Point route (some-> row (selection/resolve-selection-coordinates (pair/pair column form))))))

(defn- free-parameters [q] (seq (filter :free? (hfql/form-parameters q))))

(defn- submitted-args
  "Turns Form's entries [token query-thunk] into [token [SetArg! args]]; a missing value is
   reported on the form instead."
  [entries]
  (apply e/amb
    (for [[t Q] (e/as-vec entries) :when (fn? Q)
          :let [args (into {} (map (fn [[k v]] [(symbol (name k)) v])) (hfql/nav* (hfql/pull (Q))))
                missing (keep (fn [[k v]] (when (nil? v) k)) args)]
          :when (or (empty? missing) (do (t (str "Missing argument: " (pr-str (vec missing)))) false))]
      [t [`arg/SetArg! args]])))

(e/defn Page [route q]
  ;; With free parameters the form is seeded with the stored args wrapped as Rights, and the page
  ;; renders only once args exist.
  (if (free-parameters q)
    (arg/with-local-arg (first route)
      (let [args arg/*arg]
        (e/amb
          (submitted-args (ef/Form (ef/parameters (hfql/seed (update-vals (or args {}) either/right) q))))
          (when args
            (let [q (hfql/seed args q)]
              (if-let [coords (second route)] (Selected route q coords) (Point route q)))
            (e/amb)))))
    (if-let [coords (second route)] (Selected route q coords) (Point route q))))

(e/defn Index [entrypoints]
  (dom/h1 (dom/text "fiddles"))
  (dom/ul (e/for [k entrypoints]
            (dom/li (dom/a (dom/props {:href (router/encode [k])}) (dom/text (str k)))))))

(e/defn HfqlRoot
  "The fiddles index at the empty route, else the page of the sitemap entry the route names."
  [sitemap entrypoints setup-fn]
  (let [!storage (atom {})
        [entry :as route] router/route]
    (binding [state/*storage !storage]
      (with-bindings* (merge e/*bindings* (if setup-fn (setup-fn) {}))
        (fn []
          (cond
            ;; An empty route or the fiddles symbol shows the index.
            (or (nil? entry) (= 'hyperfiddle0/fiddles entry)) (Index entrypoints)
            (contains? sitemap entry) (do (dom/h1 (dom/text (str entry))) (Page route (get sitemap entry)))
            :else (dom/p (dom/text "Not found: " (pr-str entry)))))))))
