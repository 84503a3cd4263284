(ns hello.core
  (:require [hello.greet :as greet]))

(println (greet/greeting "ClojureScript"))
