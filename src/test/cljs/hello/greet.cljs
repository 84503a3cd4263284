(ns hello.greet)

(defn greeting [who] (str "Hello, " who "!"))
