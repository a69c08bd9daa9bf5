;; Exposes three functions from datomic.dev-local.impl as public vars in this namespace, then
;; attaches their docstrings when the namespace loads. Each var is created by plain def, and a
;; later doseq over a var-to-docstring map adds the :doc metadata. Callers of doc and of tooling
;; see the text only after that loop has run.
(ns datomic.local
  (:refer-clojure :exclude [import])
  (:require [datomic.dev-local.impl :as impl]))

;; def copies the function value that impl holds at load time, so redefining the impl function
;; later does not change this var; :arglists is given by hand because def records none for a bare
;; value.
(def ^{:arglists '([arg-map])} divert-system impl/divert-system)
(def ^{:arglists '([arg-map])} release-db impl/release-db)
(def ^{:arglists '([arg-map])} import-cloud impl/import-cloud)

;; The map's keys are the var objects themselves (#'), not their values, so alter-meta! can change
;; each var's metadata.
(doseq [[v doc]
        {#'divert-system
         "Diverts subsequent datomic.client.api/client calls for
system to local storage. arg-map has the following keys:

:system       required, the system to divert
:storage-dir  optional, overrides :storage-dir in ~/.datomic/local.edn
              when :storage-dir = :mem, force Datomic local to use a memory-only database."

         #'release-db
         "Closes the connection to a database and releases the memory used by it.
Values of that database can no longer be used.
arg-map has the following keys:

:system       system-name
:db-name      db-name
:storage-dir  optional, overrides :storage-dir in ~/.datomic/local.edn"

         #'import-cloud
         "Import a Datomic Cloud database into Datomic local. arg-map
has the following keys:

:source      arg map for (Cloud) d/client merged with arg map for d/connect
:dest        arg map for (Datomic local) d/client merged with arg map for d/connect
:filter      optional filter spec limits the datoms to import

A filter spec has the following keys, all optional:

:before         t - include only txes before t, exclusive
:since          t - include only txes after t, inclusive
:include-attrs  map of attr -> filter
:exclude-attrs  vector of attrs to be excluded

:include-attrs keys are either fully-qualified attribute names or a
namespaced keyword with * as a name (includes all attrs in namespace,
e.g. :order/*).

:include-attrs filters are maps with optional :before and :since keys
limiting the time range for attributes as per before/since above.

Schema attributes are always included. When a filter spec is present:

- All other attributes must be included explicitly.
- Excludes take precedence over includes.

You can re-import to get more recent data if you have not transacted locally.

You cannot import to a database that currently has an open
connection.

import-cloud limits the total number of datoms imported in a
transaction to 16 million and limits strings to 1 million characters."}]
  ;; assoc replaces any :doc already set; reloading the namespace simply writes the same text
  ;; again.
  (alter-meta! v assoc :doc doc))
