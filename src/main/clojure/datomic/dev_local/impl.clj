;; The logic behind datomic.local.
(ns datomic.dev-local.impl
  (:require [clojure.edn :as edn]
            [clojure.java.io :as io]
            [datomic.client.api :as d]))

;; :storage-dir of the arg map, else of ~/.datomic/local.edn
(defn- storage-dir [arg-map]
  ;; Reads the config file afresh on each call; the result is nil when neither source gives a dir.
  (or (:storage-dir arg-map)
      (let [f (io/file (System/getProperty "user.home") ".datomic/local.edn")]
        (when (.exists f) (:storage-dir (edn/read-string (slurp f)))))))

;; Same four keys that connect selects, so it equals a local database's connection key in d/conns.
(defn- local-key [arg-map]
  (assoc (select-keys arg-map [:system :db-name])
         :server-type :datomic-local :storage-dir (storage-dir arg-map)))

;; system -> local client arg map
(defonce diverted (atom {}))

;; defonce keeps the unwrapped client across reloads, so the wrapper below never wraps itself.
(defonce cloud-client d/client)

(alter-var-root #'d/client
  (fn [_]
    (fn [arg-map]
      (cloud-client
        ;; A diverted system replaces the caller's whole arg map.
        (or (@diverted (:system arg-map))
            (cond-> arg-map (= :datomic-local (:server-type arg-map))
              (assoc :storage-dir (storage-dir arg-map))))))))

(defn divert-system [arg-map]
  (swap! diverted assoc (:system arg-map) (local-key arg-map))
  nil)

(defn release-db [arg-map]
  (swap! d/conns dissoc (local-key arg-map))
  nil)

;; since <= t < before
(defn- admits? [{:keys [before since]} t]
  ;; With {:before 2}, t 2 checks 0 <= 2 <= 1 and is rejected.
  (<= (or since 0) t (dec (or before Long/MAX_VALUE))))

(defn- keep? [{:keys [include-attrs exclude-attrs]} t {:keys [a]}]
  (or (= "db" (namespace a))
      (and (not (some #{a} exclude-attrs))
           (some #(some-> (get include-attrs %) (admits? t))
                 [a (keyword (namespace a) "*")]))))

(defn- check-limits [{:keys [t data]}]
  (when (or (> (count data) 16000000)
            (some #(and (string? (:v %)) (> (count (:v %)) 1000000)) data))
    (throw (ex-info "Import limit exceeded" {:t t}))))

(defn import-cloud [{:keys [source dest] spec :filter}]
  (let [k (local-key dest)]
    (when (@d/conns k) (throw (ex-info "Dest is open" k)))
    (let [txes (->> (d/tx-range (d/connect (cloud-client source) source)
                                {:start (:since spec) :end (:before spec)})
                    (map (fn [{:keys [t data] :as tx}]
                           (assoc tx :data (cond->> data spec (filterv #(keep? spec t %))))))
                    ;; Transactions emptied by the filter are dropped; a nil filter keeps all data.
                    (remove (comp empty? :data))
                    (mapv #(doto % check-limits)))
          conn (d/connect (cloud-client k) k)]
      ;; Overwrites the dest log with the source transactions, keeping their t values.
      (reset! (@d/conns conn) txes)
      nil)))
