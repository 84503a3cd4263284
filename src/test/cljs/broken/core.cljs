(ns broken.core)

(defn oops [x] (inc x)
