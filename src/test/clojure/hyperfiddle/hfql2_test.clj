;; Runs HFQL queries end to end: analysis through the hfql macro, seeding partial queries, lazy
;; recursion and navigation, editable forms, selection coordinates, identity and resolution, form
;; parameters, and errors kept as values. Results of pull are read with the small data helper.
(ns hyperfiddle.hfql2-test
  (:require [clojure.test :refer [deftest is testing]]
            [hyperfiddle.hfql2 :as hfql :refer [hfql]]
            [hyperfiddle.hfql2.forms :as forms]
            [hyperfiddle.navigator6.selection2 :as sel]
            [hyperfiddle.ct.optics :as optics]
            [hyperfiddle.ct.maybe :as maybe]
            [hyperfiddle.ct.either :as either]))

;; Pulls the whole query and returns the navigated result as plain data.
(defn- data [q] (hfql/nav* (hfql/pull q)))

(deftest compile-and-pull
  ;; Results are keyed by the symbolic edge, here the form (all-ns).
  (let [rows (get (data (hfql {(all-ns) {* [ns-name ns-publics]}})) '(all-ns))]
    (is (= (count (all-ns)) (count rows)))
    (is (every? #(= #{'ns-name 'ns-publics} (set (keys %))) rows))
    (is (some #(= 'clojure.core (get % 'ns-name)) rows))
    (is (= (ns-publics 'clojure.string)
           (get (first (filter #(= 'clojure.string (get % 'ns-name)) rows)) 'ns-publics)))))

(deftest seed-partial-query-and-pull
  ;; Seeding % with 3 gives (range 3) = 0 1 2, and inc maps these to 1 2 3.
  (is (= {'(range %) [{'inc 1} {'inc 2} {'inc 3}]}
         (data (hfql/seed {'% 3} (hfql {(range %) {* [inc]}})))))
  (testing "locals are captured, % comes from the seed, [] pulls every key"
    (let [x 10]
      ;; x is captured as the local 10: 10+3=13, so inc gives 14 and dec gives 12.
      (is (= {'(+ x %) {'inc 14 'dec 12}} (data (hfql/seed {'% 3} (hfql {(+ x %) [inc dec]}))))))
    (is (= {:a 1 :b {:c 2}} (data (hfql/seed {'% {:a 1 :b {:c 2}}} (hfql [])))))))

(deftest recursion-is-lazy
  ;; % starts at -1 and each recursion level applies inc to the previous value, giving 0, 1, 2, 3.
  (is (= [0 1 2 3] (map (comp #(either/from-right nil %) hfql/nav*)
                        (take 4 (iterate (comp first hfql/next-steps)
                                         (hfql/seed {'% -1} (hfql {inc ...}))))))))

(def ^:private person {:name "alice" :age 30 :kids [{:name "bob"} {:name "eve"}]})

(deftest lazy-navigation
  (let [q (hfql/seed {'% person} (hfql [:name :age {:kids {* [:name]}}]))
        [name-cell _ kids :as steps] (hfql/next-steps q)]
    (is (= [:name :age :kids] (map hfql/symbolic-edge steps)))
    (is (= (either/right "alice") (hfql/nav* name-cell)))
    ;; A cell's value at point is its parent's value, the whole person map.
    (is (= (either/right person) (hfql/value-at-point name-cell)))
    (is (= q (hfql/parent name-cell)))
    (is (hfql/multiplicity-many? kids))
    (is (re-find #"#hfql/Query" (pr-str (first (hfql/next-steps kids)))) "prints when % is a thunk")
    (is (= (either/right {:name "eve"})
           ;; Optics compose: the :kids child, then its element at index 1, eve.
           (hfql/nav* (maybe/from-just (optics/preview (comp (hfql/child :kids) (hfql/nth-child 1)) q)))))))

(deftest query-form-round-trip
  (let [q (hfql/seed {'% {:name "alice" :age 30}} (hfql [:name :age]))
        form (forms/editable q)
        edited (forms/set-field (forms/form-child :age) form 31)]
    (is (= [:name :age] (map forms/symbolic-edge (forms/form-fields form))))
    (is (= ["alice" 30] (map forms/field-value (forms/form-fields form))))
    (is (= 30 (forms/field-value (forms/form-child :age) form)) "the original form is unchanged")
    (is (= {:name "alice" :age 31} (data (forms/to-query edited))))))

(deftest selection-coordinates-round-trip
  (let [kids (nth (hfql/next-steps (hfql/seed {'% person} (hfql [{:kids {* [:name]}}]))) 0)
        [row0 row1] (hfql/next-steps kids)
        coords (sel/symbolic-selection-coordinates row1 1)
        point (sel/resolve-selection-coordinates row0 coords)]
    ;; Selecting a whole row gives a nil column; the row's index becomes the (hyperfiddle.hfql2/nth
    ;; 1) form.
    (is (= [nil '(hyperfiddle.hfql2/nth 1)] (vec coords)))
    (is (= (either/right {:name "eve"}) (hfql/value-at-point point)))
    (is (sel/row-selected? point row1 coords))
    (is (not (sel/row-selected? point row0 coords)))
    (is (nil? (sel/resolve-selection-coordinates row0 nil)) "nil coordinates resolve to no point")
    ;; A cell inside row 1 carries its column :name along with the row form.
    (is (= [:name '(hyperfiddle.hfql2/nth 1)] (vec (sel/symbolic-selection-coordinates (first (hfql/next-steps row1)) 1))))))

(defrecord User [id]
  hyperfiddle.hfql2.protocols/Identifiable
  (-identify [_] `(->User ~id)))

;; Resolution dispatches on the head symbol of the identity form -identify returns.
(defmethod hyperfiddle.hfql2.protocols/-hfql-resolve `->User [[_ id]] (->User id))

(deftest identity-and-resolution
  (is (= `(->User 7) (hfql/identify (->User 7))))
  (is (nil? (hfql/identify {:id 7})))
  (is (= (either/right (->User 7)) (hfql/hfql-resolve* `(->User 7))))
  (is (either/left? (hfql/hfql-resolve* '(no-such/resolver 1)))))

(deftest form-parameters
  (is (= [{:name '% :free? true}] (hfql/form-parameters (hfql {(range %) {* [inc]}}))))
  ;; The default function fills % with 5 because nothing else binds it.
  (is (= {'% 5} (hfql/form-defaults (hfql {^{::hfql/form-defaults (fn [m] (update m '% #(or % 5)))} (range %) [inc]})))))

(deftest errors-are-values
  (testing "an unbound argument of a partial query is a Left"
    (let [v (get (data (hfql {(range %) {* [inc]}})) '(range %))]
      (is (either/left? v))
      (is (re-find #"Unable to resolve `%`" (ex-message (either/from-left nil v))))))
  (testing "a throwing function gives a Left at its cell, siblings still compute"
    ;; With % = 1, (/ 1 0) throws ArithmeticException, yet the sibling inc still yields 2.
    (let [r (data (hfql/seed {'% {:a 1 :b 0}} (hfql [:b {:a [(/ % 0) inc]}])))]
      (is (= 0 (:b r)))
      (is (instance? ArithmeticException (either/from-left nil (get-in r [:a '(/ % 0)]))))
      (is (= 2 (get-in r [:a 'inc]))))))
