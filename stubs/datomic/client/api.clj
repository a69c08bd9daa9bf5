;; Stand-in for the client library and the storage behind it, cloud and local alike.
(ns datomic.client.api
  (:require [clojure.edn :as edn]
            [clojure.java.io :as io]))

;; connection key -> atom of its log [{:t t :data [datom ...]} ...]
(def conns (atom {}))

(defn client [arg-map] arg-map)

;; under a string :storage-dir the log lives in a file
(defn- make-log [{:keys [storage-dir system db-name]}]
  (if (string? storage-dir)
    (let [f (io/file storage-dir system db-name)]
      (doto (atom (if (.exists f) (edn/read-string (slurp f)) []))
        (add-watch ::file (fn [_ _ _ v] (io/make-parents f) (spit f (pr-str v))))))
    (atom [])))

(defn connect [client arg-map]
  (let [k (select-keys (merge client arg-map) [:server-type :system :storage-dir :db-name])]
    (swap! conns update k #(or % (make-log k)))
    k))

(defn- log-of [conn]
  (or (@conns conn) (throw (ex-info "Connection released" {}))))

(defn transact [conn {:keys [tx-data]}]
  (let [t (inc (:t (peek @(log-of conn)) 0))
        data (vec (for [[op e a v] tx-data] {:e e :a a :v v :tx t :added (= op :db/add)}))]
    (swap! (log-of conn) conj {:t t :data data})
    {:tx-data data}))

(defn tx-range [conn {:keys [start end]}]
  (filter #(<= (or start 0) (:t %) (dec (or end Long/MAX_VALUE))) @(log-of conn)))
