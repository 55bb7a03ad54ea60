;; Turns a selected HFQL point into symbolic selection coordinates and resolves such coordinates
;; back into a point, so a selection can be kept as plain data and found again after the tree is
;; rebuilt. Coordinates are a pair of an optional column and a constructor form: an object's
;; symbolic identity, a `hyperfiddle.hfql2/nth` index, or a `hyperfiddle.hfql2/current-point`
;; marker. Resolution evaluates the form with the parent collection and value bound as dynamic
;; vars, seeds the point's `%` scope with the result and records the positional index in metadata.
;; `row-selected?` and `cell-selected?` later compare rendered points against that seeded point,
;; and `point-symbolic-name` turns either one into a display string.
(ns ^{:doc "G: Logic in this namespace is written in an uncommon form (boolean algebra) because:\n  - selection, selection resolution, and navigation onto selected points have MANY edge\n    cases.\n  - I want truth tables to be covered. I want an exhaustive listing of all possible\n    conditional branches. Because this code will be called from HFQL Navigator (Electric)\n    and *THERE WILL* be glitches and inconsistent states. I want the ability to quickly\n    detect and easily track them.\n  - I want all branches to be explicit. E.g. no implicit nil, no implicit fallback branch.\n    Implicit conditional branches cause Swiss Cheese bugs. I've been bitten too many times.\n    Covering truth tables implies introducing redundancy and 'obvious' dead branches sooner\n    or later. I don't consider this a problem. I'm not lazy and it communicates better.\n    Trivial cases are never trivial. Uttering \"trivial\" is (not exhaustively) either\n    symptomatic of Dunning\u2013Kruger effect, a lack of understanding how the human brain works,\n    or a lack of social skills.\n  - Asserting for state consistency is not enough:\n    - It may be disabled at any point from configuration (e.g. prod)\n    - As of today, throwing can cause Electric to crash without reporting the exception.\n    - To me, in this case, asserting is a communication tool, a dev-time convenience and all\n      tests should pass with assertions disabled.\n  "}
  hyperfiddle.navigator6.selection2
  (:require
   [hyperfiddle.ct.pair :refer [pair? pair fst snd]]
   [hyperfiddle.ct.comonad :refer [extract]]
   [hyperfiddle.hfql2 :as hfql :refer [hfql?]]
   [hyperfiddle.hfql2.protocols :refer [Identifiable -hfql-resolve]]
   [hyperfiddle.hfql2.analyzer :as ana]
   [hyperfiddle.hfql2.ast :as ast]
   [hyperfiddle.ct.either :refer [either either? right left right? left? from-right from-left]]
   [hyperfiddle.navigator6 :as-alias navigator]
   [hyperfiddle.rcf :refer [tests]]))

;; True for a list headed by a namespace-qualified symbol, e.g. `(user/->Foo 1 2)` or
;; `(hyperfiddle.hfql2/nth 3)`. `(foo 1)` fails because its head is unqualified, and vectors fail
;; because `seq?` is false for them.
(defn- symbolic-constructor-form? [value]
  {:post [(boolean? %)]}
  (and (seq? value) (qualified-symbol? (first value))))

;; Accepts keywords, symbols, strings and any list headed by a symbol other than `var`, so `(foo
;; 1)` passes but the reader form of `#'x`, which is `(var x)`, does not. A list headed by a
;; keyword, such as `(:a)`, is not a column.
(defn- symbolic-column? [value]
  {:post [(boolean? %)]}
  (or (ident? value)
      (string? value)
      (symbolic-constructor-form? value)
      (and (seq? value)
           (symbol? (first value))
           (not= 'var (first value)))))

;; Accepted shapes are (column, constructor form), (nil, constructor form) and (nil, nil), where
;; (nil, nil) means nothing is selected. The column-only clause ends in `false`, so it never makes
;; the `or` true. It spells out that a column paired with nil or with a non-constructor form is
;; rejected.
(defn- symbolic-selection-coordinates? [pair]
  {:pre [(pair? pair)]
   :post [(boolean? %)]}
  (or (and (pair? pair)
           (or (and (symbolic-column? (fst pair))
                    (symbolic-constructor-form? (snd pair)))

               ;; a column without a symbolic constructor form is not valid coordinates
               (and (some? (fst pair))
                    (or (nil? (snd pair))
                        (not (symbolic-constructor-form? (snd pair))))
                    false)

               (and (nil? (fst pair))
                    (symbolic-constructor-form? (snd pair)))

               (and (nil? (fst pair))
                    (nil? (snd pair)))))

      ;; Non-pair input is reported on stdout instead of being thrown, following the namespace's
      ;; rule that assertions must not be relied on.
      (and (not (pair? pair))
           (println `symbolic-selection-coordinates? "received object is not a pair" (type pair) (pr-str pair))
           false)))

(def ^:private selection-point? hfql?)

;; A pull node is a row. A pull nested directly in a pull is both a row and a cell, so helpers
;; below test `row?` first and treat such a point as a row.
(defn- row? [point] (hfql/pull? point))
;; A cell is any point whose parent is a row. A top-level point with no parent is never a cell.
(defn- cell? [point] (let [parent (hfql/parent point)]
                       (and (some? parent) (row? parent))))

;; Only cells have a column, namely their symbolic edge. A row yields nil because the `row?` test
;; runs first, even when the row is also a cell.
(defn- symbolize-form [point]
  (or (when (row? point)  nil)
      (when (cell? point) (hfql/symbolic-edge point))
      nil))

;; `value-at-point` yields an Either. Only a right value is unwrapped before identification; a left
;; value, or a point that is neither row nor cell, passes nil to `hfql/identify`.
(defn- symbolize-value [point]
  (let [v (or (when (row? point)  (hfql/value-at-point point))
              (when (cell? point) (hfql/value-at-point point)))]
    (hfql/identify (when (either? v)  (from-right nil v)))))

;; The `or` below tries addressing strategies in priority order and the first truthy pair wins.
;; `row-positional-index` is the row's index within its collection when the caller knows it,
;; otherwise nil.
(defn symbolic-selection-coordinates
  ([point] (symbolic-selection-coordinates point nil))
  ([point row-positional-index]
   {:pre [(selection-point? point)
          (or (nil? row-positional-index)
              (nat-int? row-positional-index))]
    :post [(symbolic-selection-coordinates? %)]}
   (or

    ;; Address Identified objects nested inside another cell
    (when (and (selection-point? point)
               (cell? point))
      (let [row-identity (symbolize-value point)

            cell-identity (let [nav-value (from-right nil (hfql/nav* point))]
                            (when (and (some? nav-value) (hfql/identifiable? nav-value))
                              (hfql/identify nav-value)))]

        (when (and (some? cell-identity) (not= cell-identity row-identity)
                   (symbolic-constructor-form? cell-identity))
          (pair nil cell-identity))))

    ;; When a point is Identifiable, it is addressed by its symbolic identity.
    (when (and (selection-point? point)
               (hfql/identifiable? (from-right nil (hfql/value-at-point point)))
               (some? (hfql/identify (from-right nil (hfql/value-at-point point))))
               (symbolic-constructor-form? (symbolize-value point)))
      (or (when (row? point)
            (pair nil (symbolize-value point)))
          (when (cell? point)
            (when (symbolic-column? (symbolize-form point))
              (pair (symbolize-form point)
                    (symbolize-value point))))
          ;; Reached only by a point whose value is Identifiable but which is neither a row nor a
          ;; cell.
          (do (println "Selected point cannot be selected because while it is a selectable HFQL point, it is neither a row nor a cell."
                       (type point) point)
              (pair nil nil))))

    ;; Scalars missing identity
    (when (and (selection-point? point)
               (cell? point)
               (or (hfql/identifiable? (from-right nil (hfql/value-at-point (hfql/parent point))))
                   (not (some-> point hfql/parent hfql/parent hfql/multiplicity-many?))))
      (when (symbolic-column? (symbolize-form point))
        (pair (symbolize-form point) (list 'hyperfiddle.hfql2/current-point))))

    ;; A row in a many-collection falls back to its index. For example, index 3 gives (nil,
    ;; `(hyperfiddle.hfql2/nth 3)`).
    (when (and (selection-point? point)
               (nat-int? row-positional-index)
               (row? point)
               (hfql/multiplicity-many? (hfql/parent point)))
      (pair nil (list 'hyperfiddle.hfql2/nth row-positional-index)))

    ;; A cell whose row sits in a many-collection is addressed by its column plus the row's index.
    ;; For example, `:user/name` with index 2 gives (`:user/name`, `(hyperfiddle.hfql2/nth 2)`).
    (when (and (selection-point? point)
               (nat-int? row-positional-index)
               (cell? point)
               (hfql/multiplicity-many? (hfql/parent (hfql/parent point))))

      (pair (symbolize-form point) (list 'hyperfiddle.hfql2/nth row-positional-index)))

    ;; Without an index, any cell with a symbolic column falls back to the current-point marker.
    ;; Unlike the branch above, this one does not check the collection's multiplicity.
    (and (selection-point? point)
         (nil? row-positional-index)
         (cell? point)
         (symbolic-column? (symbolize-form point))
         (pair (symbolize-form point) (list 'hyperfiddle.hfql2/current-point)))

    ;; (nil, nil) is the empty selection, which `symbolic-selection-coordinates?` accepts, so the
    ;; postcondition still holds.
    (when (and (selection-point? point)
               (not (nat-int? row-positional-index)))
      (println "Selected point cannot be selected because it is neither Identifiable nor reliably addressable by positional index"
               (type point) point)
      (pair nil nil))

    (do
      (println "Selected point cannot be selected because it is not a selectable HFQL point."
               (type point) point)
      (pair nil nil)))))

(do
  ;; Test fixture: an Identifiable record, resolvable from its symbolic form.

(defrecord _TestType [a b]
  Identifiable
  ;; Syntax-quote qualifies `->_TestType` with this namespace, so the identity satisfies
  ;; `symbolic-constructor-form?`.
  (-identify [this] `(->_TestType ~a ~b)))
;; Dispatches on the same qualified symbol that the identity begins with, so resolving an identity
;; rebuilds an equal record, as the test below checks.
(defmethod -hfql-resolve `->_TestType [[_ a b]]
  (->_TestType a b)))

;; Nil coordinates give nil without calling the resolver. Otherwise the result is the Either from
;; `hfql-resolve*`, where a left carries the failure.
(defn- resolve-identifiable-object [symbolic-constructor-form]
  {:pre [(or (nil? symbolic-constructor-form)
             (symbolic-constructor-form? symbolic-constructor-form))]
   :post [(or (nil? %)
              (either? %))]} ; may be left
  (when (some? symbolic-constructor-form)
    (hfql/hfql-resolve* symbolic-constructor-form)))

(tests
  (resolve-identifiable-object nil) := nil

  (from-right nil (resolve-identifiable-object `(->_TestType {} #{}))) := (->_TestType {} #{}))

;; Stores the Either under the `%` key of the point's scope, which resolution and sitemap lookup
;; use to seed a point with a value. A nil or non-HFQL point yields nil.
(defn- hydrate-point [point value-at-point]
  {:pre [(or (nil? value-at-point)
             (either? value-at-point))]}
  (when (and (some? point) (hfql? point))
    (hfql/update-scope point assoc '% value-at-point)))

;; The map-entry test looks only at a right value. A left value, or a non-entry value, falls
;; through to the point's own value.
(defn- find-value-at-point [selection-point]
  {:pre [(selection-point? selection-point)]}
  (or
   ;; Assume we are looking for the parent scope of the currently selected row.
   (when (map-entry? (from-right nil (hfql/value-at-point selection-point)))
     (hfql/value-at-point (hfql/parent selection-point)))

   (hfql/value-at-point selection-point)))

;; These helpers are closed over only by the predicate below. `pull?` is nil-safe because a point
;; may have no parent and no next step.
(let [traversal? (fn [selection-point] (hfql/traversal? selection-point))
      pull? (fn [selection-point] (and (some? selection-point) (hfql/pull? selection-point)))
      parent-is-pull? (fn [selection-point] (pull? (hfql/parent selection-point)))
      child-is-pull? (fn [selection-point] (pull? (first (hfql/next-steps selection-point))))]

  ;; A traversal whose parent is a pull and whose first next step is a pull.
  (defn- traversal-with-pull-continuation_in-pull?
    [selection-point]
    {:pre [(selection-point? selection-point)]
     :post [(boolean? %)]}
    (and (traversal? selection-point)
         (parent-is-pull? selection-point)
         (child-is-pull? selection-point))))

;; Returns the pull that continues the traversal, which is the point a selection should land on.
(defn- step-over_traversal-with-pull-continuation_in-pull [selection-point]
  {:pre [(traversal-with-pull-continuation_in-pull? selection-point)]
   :post [(selection-point? selection-point)]}
  (first (hfql/next-steps selection-point)))

;; Only single-valued traversals are stepped over. A many traversal is kept so that its collection
;; stays the selected point, and nil passes through unchanged.
(defn- step-over-eventual_traversal-with-pull-continuation_in-pull
  [resolved-selection-point]
  {:pre [(or (nil? resolved-selection-point)
             (selection-point? resolved-selection-point))]
   :post [(or (nil? %)
              (selection-point? %))]}
  (let [selection-point resolved-selection-point]
    (or (when (and (some? selection-point)
                   (traversal-with-pull-continuation_in-pull? selection-point)
                   (not (hfql/multiplicity-many? selection-point)))
          (step-over_traversal-with-pull-continuation_in-pull selection-point))
        (when (some? selection-point)
          selection-point)
        (when-not (some? selection-point)
          nil))))


;; `resolve-selection-coordinates` calls this before its definition further down.
(declare selection-positional-index)

;; Resolves symbolic selection coordinates against a selection point, returning the
;; point the coordinates designate, or nil.
(defn resolve-selection-coordinates
  [selection-point symbolic-selection-coordinates]
  {:pre [(selection-point? selection-point)
         (or (nil? symbolic-selection-coordinates)
             (symbolic-selection-coordinates? symbolic-selection-coordinates))]
   :post [(or (nil? %)
              (selection-point? %))]}

  ;; A non-row point only triggers a warning. Resolution still proceeds with it.
  (when-not (row? selection-point)
    (println `resolve-selection-coordinates "WARNING: the received selection point is not a row."))

  (or
   ;; Nil or malformed coordinates skip straight to the final nil.
   (when (some-> symbolic-selection-coordinates symbolic-selection-coordinates?)
     (let [[symbolic-column symbolic-constructor-form]
           symbolic-selection-coordinates

           cell-selection?
           (some? symbolic-column)

           either-identifiable-object
           ;; Constructor forms such as `hyperfiddle.hfql2/nth` or `current-point` are resolved
           ;; while these vars hold the parent's navigated collection and the relevant value. The
           ;; binding covers only the call to `resolve-identifiable-object`.
           (binding [hfql/*collection-at-point* (some-> selection-point hfql/parent hfql/nav*)
                     hfql/*value-at-point* (find-value-at-point selection-point)]
             (resolve-identifiable-object symbolic-constructor-form))]

       (or
        ;; Resolution success
        (when (right? either-identifiable-object)
          ;; The positional index is nil unless the coordinates use `hyperfiddle.hfql2/nth`. For
          ;; example, (nil, `(hyperfiddle.hfql2/nth 2)`) stores 2, which `row-selected?` and
          ;; `cell-selected?` compare later.
          (let [seeded-selection-point
                (-> (hydrate-point selection-point either-identifiable-object)
                    (vary-meta assoc :hyperfiddle.hfql2/positional-index (selection-positional-index symbolic-selection-coordinates)) ; to track origin coordinates
                    )]

            (or
             ;; If the column is not found even after augmenting with suggestions, the result is
             ;; nil. The `or` then moves on, and the seeded row itself is returned instead of a
             ;; cell.
             (when (and cell-selection?
                        (row? seeded-selection-point))

               (-> (or
                    ;; Is the cell available now?
                    (hfql/find-cell-by-symbolic-column symbolic-column seeded-selection-point)

                    ;; Do a static analysis of possible schema edges to the Identified object and find the cell in the new shape
                    (hfql/find-cell-by-symbolic-column symbolic-column (hfql/augment-with-suggestions! seeded-selection-point)))

                   (step-over-eventual_traversal-with-pull-continuation_in-pull)))

             ;; `println` returns nil, so this branch also falls through to returning the seeded
             ;; point.
             (when (and cell-selection?
                        (not (row? seeded-selection-point)))
               (println "The given selection contains a column and so targets a cell. But the current selection point is not a row. Can't focus on a cell on an object that is not a row."
                        (hfql/node-type seeded-selection-point))
               nil)

             seeded-selection-point)))

        ;; Resolution failure, select row by value
        (when (left? either-identifiable-object)

          ;; The target is the requested cell when it can be found, otherwise the unresolved
          ;; selection point.
          (let [target-point
                (or (when (and cell-selection?
                               (row? selection-point))
                      (-> (or (hfql/find-cell-by-symbolic-column symbolic-column selection-point)
                              (hfql/find-cell-by-symbolic-column symbolic-column (hfql/augment-with-suggestions! selection-point)))
                          (step-over-eventual_traversal-with-pull-continuation_in-pull)))
                    selection-point)]

            ;; The failure payload is re-wrapped as a right under `%` in a fresh `[*]` pull
            ;; parented to the target, so the error value is still displayed as a row.
            (-> (hfql/set-parent (hfql/seed {'% (right (from-left nil either-identifiable-object))}
                                            (hfql/hfql [*]))
                                 target-point)

                ;; because the selection is explicitly seeded, it is sufficient to wrap the new point in
                ;; metadata to indicated which value is pointed to via the coordinates
                (vary-meta assoc :hyperfiddle.hfql2/positional-index (selection-positional-index symbolic-selection-coordinates))
                ;; `point-symbolic-name` reads this `::error` key to name the failed selection.
                (vary-meta assoc :hyperfiddle.hfql2/error (from-left nil either-identifiable-object)))))

        ;; Defensive branch for a resolver result that is neither nil nor an Either.
        (when (and (some? either-identifiable-object)
                   (not (either? either-identifiable-object)))
          (println "Unexpected selection coordinates resolution result. Expected one of \"unresolvable\", \"successfully resolved\" or \"failed to resolve\". Received: "
                   (type either-identifiable-object) ".")
          nil)

        ;; Nil here comes from coordinates without a constructor form, i.e. (nil, nil).
        (when (nil? either-identifiable-object)
          nil))))
   nil))

(defn- points-syntactically-equal? [point-a point-b]
  ;; `identical?` also makes two nils equal. Otherwise two HFQL points match by `hfql/id`, so
  ;; distinct instances of the same node are treated as one point.
  (or (identical? point-a point-b) ; in case of both nil
      (and (hfql? point-a)
           (hfql? point-b)
           (= (hfql/id point-a)
              (hfql/id point-b)))))

;; Each branch requires the current point to differ from the point the walk came from. Every
;; recursive call passes the current point as the new starting point.
(defn find-selectable-point
  ([current-point]
   ;; When no selection exists, try to prefer another point than the currently hovered one.
   (find-selectable-point ::unset current-point))
  ([starting-point current-point]
   {:pre [(hfql? current-point)]
    :post [(or (nil? %)
               (selection-point? %))]}
   (or
    ;; prefer rows
    (when (and (not (points-syntactically-equal? starting-point current-point))
               (row? current-point))
      current-point)

    ;; prefer the wrapped traversal point instead of the star
    (when (and (not (points-syntactically-equal? starting-point current-point))
               (hfql/star-traversal? current-point))
      (or (first (hfql/next-steps current-point))
          (first (hfql/static-next-steps current-point))))

    ;; keep going if the current point is not selectable.
    (when (and (not (points-syntactically-equal? starting-point current-point))
               (hfql/traversal? current-point))
      ;; A single-valued traversal that only recurses is wrapped in a pull so it becomes a row. Any
      ;; other single-valued traversal walks into its first next step.
      (or (when (not (hfql/multiplicity-many? current-point))
            (if (hfql/traversal-only-recursion? current-point)
              (hfql/wrap-traversal-in-pull current-point)
              (find-selectable-point current-point (first (hfql/next-steps current-point)))))
          ;; Many traversals also descend, falling back to static next steps when there are no
          ;; dynamic ones. For example, a many traversal over a pull returns that pull on the next
          ;; call, since the pull is a row.
          (when (hfql/multiplicity-many? current-point)
            (find-selectable-point current-point (or (first (hfql/next-steps current-point))
                                                     (first (hfql/static-next-steps current-point)))))))

    nil)))

(declare sitemap-lookup)
(declare normalize-navigator-select-command)
(declare hydrate-navigator-select-command)

;; A select command is read from the point's metadata, with the navigator key taking precedence
;; over the hfql2 key. A nil point yields nil.
(defn find-next-navigable-point [sitemap selected-point]
  (when selected-point
    (let [navigator-select-command (normalize-navigator-select-command
                                    (or (:hyperfiddle.navigator6/select (extract (meta selected-point)))
                                        (:hyperfiddle.hfql2/select (extract (meta selected-point)))))]
      (or (when-not (some? navigator-select-command)
            (or
             ;; Without a command, an Identifiable point is re-seeded from its resolved identity as
             ;; a `[*]` pull. If resolution fails, or the point is not Identifiable, the point
             ;; itself is returned.
             (when (hfql/identifiable? selected-point)
               (let [symbolic-form (hfql/identify selected-point)
                     resolved (when symbolic-form
                                (hfql/hfql-resolve* symbolic-form))]
                 (when (and resolved (right? resolved))
                   (hfql/set-parent (hfql/seed {'% (right (from-right nil resolved))}
                                               (hfql/hfql [*]))
                                    selected-point))))

             selected-point))

          ;; With a command, its `%` and `%v` arguments are filled in from the point, and the head
          ;; is looked up in the sitemap.
          (when (some? navigator-select-command)
            (-> sitemap
                (sitemap-lookup (hydrate-navigator-select-command navigator-select-command selected-point))))))))

(defn- navigator-select-command? [navigator-select-command]
  {:post [(boolean? %)]}
  ;; True for a list headed by a symbol, e.g. `(user-page %)`. Vectors and bare symbols are
  ;; rejected.
  (and (seq? navigator-select-command)
       (symbol? (first navigator-select-command))))

;; Only the first argument is used: it becomes the `%` value of the sitemap entry's point, and
;; further arguments are ignored. A missing entry yields nil.
(defn- sitemap-lookup [sitemap [sitemap-entry value-at-point :as navigator-select-command]]
  {:pre [(associative? sitemap)
         (navigator-select-command? navigator-select-command)]
   :post [(or (nil? %)
              (hfql? %))]}
  (let [point (get sitemap sitemap-entry)
        point (when (some? point)
                (hydrate-point point value-at-point))]
    point))

;; A list command is kept as is. A bare keyword or symbol gets an implicit `%` argument, so
;; `user-page` becomes `(user-page %)`. Nil stays nil, and anything else is printed and dropped.
(defn normalize-navigator-select-command [navigator-select-command]

  (or (when (navigator-select-command? navigator-select-command)
        navigator-select-command)

      (when (ident? navigator-select-command)
        ;; implicit % argument
        (list navigator-select-command '%))

      (when (some? navigator-select-command)
        (println "Invalid `select` expression:" navigator-select-command
                 " . A `select` expression must be a keyword, a symbol, or a symbolic expression as in `(page arg0 % arg2) where args and % are optional.")
        nil)

      (when (nil? navigator-select-command)
        navigator-select-command)))

;; `%v` becomes the navigated value and `%` becomes the value at point, an Either. Other arguments
;; stay literal. The result is still a seq headed by the symbol, so it satisfies
;; `navigator-select-command?`.
(defn- hydrate-navigator-select-command [navigator-select-command selected-point]
  {:pre [(navigator-select-command? navigator-select-command)]}
  (let [[sitemap-symbolic-entry & args] navigator-select-command]
    (cons sitemap-symbolic-entry
          (map (fn [symbolic-arg]
                 (cond
                   (= symbolic-arg '%v)  (hfql/nav* selected-point)
                   (= symbolic-arg '%)   (hfql/value-at-point selected-point)
                   :else                 symbolic-arg))
               args))))

;; `(hyperfiddle.hfql2/nth 3)` passes, while `(hyperfiddle.hfql2/nth -1)` and `(user/nth 3)` fail.
(defn- positional-symbolic-constructor-form? [value]
  {:post [(boolean? %)]}
  (and (symbolic-constructor-form? value)
       (= 'hyperfiddle.hfql2/nth (first value))
       (nat-int? (second value))))

(defn- positional-symbolic-selection-coordinates? [pair]
  {:post [(boolean? %)]}
  (and (symbolic-selection-coordinates? pair)
       (let [[_ symbolic-constructor-form] pair]
         (positional-symbolic-constructor-form? symbolic-constructor-form))))

;; For example, (nil, `(hyperfiddle.hfql2/nth 4)`) gives 4, and (`:user/name`,
;; `(hyperfiddle.hfql2/current-point)`) gives nil.
(defn- selection-positional-index [selection-coordinates]
  {:pre [(symbolic-selection-coordinates? selection-coordinates)]
   :post [(or (nil? %) (nat-int? %))]}
  (or (when (positional-symbolic-selection-coordinates? selection-coordinates)
        (let [[_ [_ positional-index]] selection-coordinates]
          positional-index))
      nil))

;; Only a selected row can match. Nil points, or a selected cell, give false.
(defn row-selected?
  ([selected-point                current-point] (row-selected? selected-point current-point nil))
  ([selected-point current-point selected-point-symbolic]
   {:pre [(or (nil? selected-point)            (selection-point? selected-point))
          (or (nil? current-point)             (selection-point? current-point))
          (or (nil? selected-point-symbolic)   (symbolic-selection-coordinates? selected-point-symbolic))]
    :post [(boolean? %)]}
   (or
    ;; Selection Hit by Point
    (and (some? selected-point)
         (some? current-point)
         (selection-point? selected-point)
         (selection-point? current-point)
         (row? selected-point)
         (or
          ;; When both points are the same object at the same relative position, then they are the same point. We must not use identity here as we want to match the edges as well.
          (= selected-point current-point)

          ;; Selection Hit by Value
          (and (some? selected-point-symbolic)
               (nil? (first selected-point-symbolic))
               (hfql/identifiable? (from-right nil (hfql/value-at-point current-point)))
               (= (second selected-point-symbolic)
                  (hfql/identify (from-right nil (hfql/value-at-point current-point)))))

          ;; When the `selected-point` and `current-point` are Identifiable, we select by identity:
          (and (hfql/identifiable? (from-right nil (hfql/value-at-point selected-point)))
               (hfql/identifiable? (from-right nil (hfql/value-at-point current-point)))
               (= (hfql/identify (from-right nil (hfql/value-at-point selected-point)))
                  (hfql/identify (from-right nil (hfql/value-at-point current-point)))))

          ;; fall back to positional index if identity fails
          (and (some? (:hyperfiddle.hfql2/positional-index (meta selected-point)))
               (some? (:hyperfiddle.hfql2/positional-index (meta current-point)))
               (= (:hyperfiddle.hfql2/positional-index (meta selected-point))
                  (:hyperfiddle.hfql2/positional-index (meta current-point))))))
    false)))

;; True exactly when the point could be addressed with a column in its selection coordinates.
(defn cell-selectable? [selected-point]
  {:pre [(or (nil? selected-point) (selection-point? selected-point))]
   :post [(boolean? %)]}
  (and (some? selected-point)
       (selection-point? selected-point)
       (cell? selected-point)
       (symbolic-column? (symbolize-form selected-point))))

;; Unlike `row-selected?`, the selected point may be a row or a cell here.
(defn cell-selected?
  ([selected-point                current-point] (cell-selected? selected-point current-point nil))
  ([selected-point current-point selected-point-symbolic]
   {:pre [(or (nil? selected-point)            (selection-point? selected-point))
          (or (nil? current-point)             (selection-point? current-point))
          (or (nil? selected-point-symbolic)   (symbolic-selection-coordinates? selected-point-symbolic))]
    :post [(boolean? %)]}
   (or
    ;; Selection Hit
    (and (some? selected-point)
         (some? current-point)
         (selection-point? selected-point)
         (selection-point? current-point)
         (or
          ;; When both points are the same object at the same relative position, then they are
          ;; the same point.
          (= selected-point current-point)

          ;; Selection Hit by Value — the cell is addressed by its column and the current point
          (and (= (first selected-point-symbolic) (hfql/symbolic-edge current-point))
               (= '(hyperfiddle.hfql2/current-point) (second selected-point-symbolic))
               (if (hfql/identifiable? (from-right nil (hfql/value-at-point current-point)))
                 ;; The current point is Identifiable and so should be selected by that identity.
                 (println "Invariant violation: `hfql/current-point` is selected but the current point is Identifiable. Selection should use the object's symbolic identity instead.")
                 true))

          ;; Selection Hit by column and symbolic identity
          (and
           (= (first selected-point-symbolic) (hfql/symbolic-edge current-point))

           (hfql/identifiable? (from-right nil (hfql/value-at-point current-point)))

           (= (second selected-point-symbolic)
              (hfql/identify (from-right nil (hfql/value-at-point current-point)))))

          ;; Falls back to the selected point itself. When the edges match, cells are equal if
          ;; their values share an identity or if their parent rows carry the same positional
          ;; index.
          (and
           (= (hfql/symbolic-edge selected-point) (hfql/symbolic-edge current-point))

           (or
            ;; Identity
            (let [selected-identity (hfql/identify (from-right nil (hfql/value-at-point selected-point)))
                  current-identity (hfql/identify (from-right nil (hfql/value-at-point current-point)))]
              (and (some? selected-identity) (some? current-identity)
                   (= selected-identity current-identity)))

            ;; Positional identity
            (let [selected-positional-index (some-> selected-point hfql/parent meta :hyperfiddle.hfql2/positional-index)
                  current-positional-index (some-> current-point hfql/parent meta :hyperfiddle.hfql2/positional-index)]
              (and (some? selected-positional-index) (some? current-positional-index)
                   (= selected-positional-index current-positional-index)))))

          ;; Step over a traversal wrapped in a pull
          (and (traversal-with-pull-continuation_in-pull? current-point)
               (cell-selected? (hfql/parent selected-point) current-point))))
    false)))

(defn- positional-index-name
  "Given symbolic selection coordinates [symbolic-column symbolic-constructor-form],
  produce a title string for positional (nth) addressing, or nil."
  [[symbolic-column symbolic-constructor-form]]
  ;; For example, (nil, `(hyperfiddle.hfql2/nth 2)`) gives "(nth % 2)". Coordinates whose form is
  ;; not an nth form give nil.
  (or
   ;; Navigated by index — element selected (no column)
   (when (and (= 'hyperfiddle.hfql2/nth (first symbolic-constructor-form))
              (nil? symbolic-column))
     (pr-str (list 'nth '% (second symbolic-constructor-form))))

   ;; Navigated by index — cell selected (column + index)
   (when (= 'hyperfiddle.hfql2/nth (first symbolic-constructor-form))
     (when (some? symbolic-column)
       (let [col (hfql/display-edge symbolic-column)
             row (list 'nth '% (second symbolic-constructor-form))]
         ;; A column that displays as a list is shown after the row, e.g. `(nth % 2) › (…)`. A
         ;; plain column wraps the row, as in `(:user/name (nth % 2))`.
         (if (seq? col)
           (str (pr-str row) " › " (pr-str col))  ; nested: (nth % N) › (:col)
           (pr-str (list col row))))))))           ; simple: (:col (nth % N))

;; Never returns nil: every branch either yields a string or falls through, and a nil point gives
;; "Anonymous value".
(defn point-symbolic-name
  ([current-point] (point-symbolic-name current-point nil))
  ([current-point parent-selection-coordinates]
   {:pre [(or (nil? current-point) (hfql? current-point))
          (or (nil? parent-selection-coordinates) (symbolic-selection-coordinates? parent-selection-coordinates))]
    :post [(string? %)]}
   (or
    (when (some? current-point)
      (let [symbolic-column (hfql/display-edge (symbolize-form current-point))
            symbolic-constructor-form (symbolize-value current-point)]
        (or
         ;; named cell with a symbolic value
         (when (and (some? symbolic-column)
                    (some? symbolic-constructor-form))
           (pr-str (list symbolic-column (symbolize-value current-point))))

         (when (and (some? symbolic-column)
                    (nil? symbolic-constructor-form))
           (pr-str symbolic-column))

         ;; A row with an identity borrows its parent's edge and value when the parent is
         ;; single-valued. Otherwise it uses non-positional parent coordinates: the column name for
         ;; the current-point marker, or else `positional-index-name`.
         (when (and (nil? symbolic-column)
                    (some? symbolic-constructor-form))
           (let [parent (hfql/parent current-point)
                 parent-edge (when parent (hfql/display-edge (symbolize-form parent)))
                 parent-symbolic-value (when parent (symbolize-value parent))]
             (or
              (when (and (some? parent-edge)
                         (some? parent-symbolic-value)
                         (not (hfql/multiplicity-many? parent)))
                (pr-str (list parent-edge parent-symbolic-value)))

              ;; prevent deep nested positional selection
              (when (and (some? parent-edge)
                         (nil? parent-symbolic-value)
                         (some? parent-selection-coordinates)
                         (not (positional-symbolic-selection-coordinates? parent-selection-coordinates)))
                (let [[symbolic-column symbolic-constructor-form :as coords] parent-selection-coordinates]
                  (or
                   (when (and (= 'hyperfiddle.hfql2/current-point (first symbolic-constructor-form))
                              (some? symbolic-column))
                     (pr-str (hfql/display-edge symbolic-column)))

                   (positional-index-name coords)))))))

         ;; A point without a column or identity is named from its parent's positional coordinates,
         ;; if there are any.
         (when (and (nil? symbolic-column)
                    (nil? symbolic-constructor-form)
                    (some? parent-selection-coordinates))
           (positional-index-name parent-selection-coordinates))

         ;; Set by `resolve-selection-coordinates` when resolution failed. The name comes from the
         ;; coordinates that were used, or else from the error's type.
         (when (:hyperfiddle.hfql2/error (meta current-point))
           (if (some? parent-selection-coordinates)
             (or
              (when (some? (first parent-selection-coordinates))
                (pr-str (list (hfql/display-edge (first parent-selection-coordinates))
                              (second parent-selection-coordinates))))
              (pr-str (second parent-selection-coordinates)))
             (str (type (:hyperfiddle.hfql2/error (meta current-point))))))

         ;; Final fallbacks, in order: the value's identity, then the computed edge, then the
         ;; parent's name. The recursion ends at "Anonymous value" once a point has no parent.
         (or (when-let [g (symbolize-value current-point)]
               (pr-str g))

             (when-let [g (hfql/symbolic-edge-computed current-point)]
               (pr-str g))

             (point-symbolic-name (hfql/parent current-point))))))
    "Anonymous value")))

;; Descends through single-valued traversals along their first next step. It returns the first many
;; traversal it finds, or the first point that is not a traversal.
(defn find-collection-point [point]
  (if (hfql/traversal? point)
    (or
     (when (hfql/multiplicity-many? point)
       point)
     (find-collection-point (first (hfql/next-steps point))))
    point))
