;; Exercises datomic.local against the stubbed client: filtered cloud imports into an in-memory
;; local database, and diverting a cloud system name to a local storage dir.
(ns datomic.local-test
  (:require [clojure.test :refer [deftest is]]
            [datomic.client.api :as d]
            [datomic.local :as dl]))

(deftest import-cloud
  (let [source {:server-type :cloud :system "s" :db-name "c"}
        dest {:server-type :datomic-local :system "s" :db-name "d" :storage-dir :mem}
        conn (d/connect source source)]
    ;; These become t 1 and t 2 in the source log.
    (doseq [tx [[[:db/add 1 :db/ident :a/x] [:db/add 1 :a/x 1] [:db/add 1 :b/z 1]]
                [[:db/add 1 :a/y 2] [:db/add 1 :a/x 3]]]]
      (d/transact conn {:tx-data tx}))
    (doseq [[spec attrs]
            {nil [:db/ident :a/x :b/z :a/y :a/x]
             {:include-attrs {:a/x {:before 2}}} [:db/ident :a/x]
             {:include-attrs {:a/* {}} :exclude-attrs [:a/y]} [:db/ident :a/x :a/x]
             {:since 2 :include-attrs {:a/* {}}} [:a/y :a/x]}]
      (dl/import-cloud {:source source :dest dest :filter spec})
      (is (= attrs (map :a (mapcat :data (d/tx-range (d/connect dest dest) {})))))
      ;; A second import fails while dest is still open; releasing it lets the next spec import
      ;; again.
      (is (thrown? Exception (dl/import-cloud {:source source :dest dest})))
      (dl/release-db dest))))

(deftest divert-system
  (let [dir (str "target/" (System/nanoTime))]
    (dl/divert-system {:system "t" :storage-dir dir})
    (d/transact (d/connect (d/client {:server-type :cloud :system "t"}) {:db-name "e"}) {})
    ;; The file under dir/t/e shows the cloud client call was diverted.
    (is (.exists (java.io.File. dir "t/e")))))
