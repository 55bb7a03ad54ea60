;; Stand-in for hyperfiddle.incseq, the incremental-sequence diffs of the reactive UI framework.
;; A diff is a map {:grow :degree :shrink :permutation :change :freeze}; only empty-diff? is called.
(ns hyperfiddle.incseq)

(defn empty-diff?
  "True when the diff changes nothing."
  [{:keys [grow shrink permutation change freeze]}]
  (and (zero? grow) (zero? shrink) (empty? permutation) (empty? change) (empty? freeze)))
