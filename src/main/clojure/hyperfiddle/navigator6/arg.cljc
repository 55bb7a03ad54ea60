;; Gives each navigator level and route its own persisted argument value, binds it to *arg for
;; Body, and lets SetArg! effects from Body replace it.
(ns ^{:doc "Multi-field parameter form for partial HFQL calls.
   Shows one field per call argument: editable for free (unbound) params,
   disabled for bound (lexical/global) params. Uses forms5 for EDN validation.
   Follows the same effect pattern as search.cljc (WithLocalSearch \u2192 WithLocalArg)."} hyperfiddle.navigator6.arg
  (:require [hyperfiddle.ednish :as ednish]
            [hyperfiddle.electric3 :as e]
            [hyperfiddle.electric-forms5 :as forms]
            [hyperfiddle.router5 :as router]
            [hyperfiddle.navigator6.state :as state]))

(e/declare *arg)

(e/defn WithLocalArg
  [state-key Body]
  ;; Key mixes the state key and nesting depth with the route hash, so each wrapper, level and
  ;; route keeps a separate stored value.
  (let [k (str "hf-arg-" state-key "-" state/*depth "-" (hash router/route))
        !arg (atom nil)
        arg (e/watch !arg)]
    (state/restore-arg! (atom nil) !arg k)
    (state/persist-arg! !arg k)
    (e/watch !arg)
    (binding [*arg arg]
      ;; SetArg! effects emitted by Body are written into the local arg atom
      (forms/Interpreter {`SetArg! (e/fn [v] (reset! !arg v) ::forms/ok)}
        (Body)))))

;; Wraps body in an Electric fn so it runs inside the binding and interpreter.
(defmacro with-local-arg
  [state-key & body]
  `(WithLocalArg ~state-key (e/fn [] ~@body)))
