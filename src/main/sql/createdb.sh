#!/bin/sh
# Usage: sh src/main/sql/createdb.sh DBNAME
# Creates DBNAME when missing, then adds postgis, pgrouting, the stand-ins for the old pgRouting
# calls (stubs/sql/pgrouting_legacy.sql) and the tables (schema.sql). Safe to run again.
# Connects as PGUSER (default postgres) to PGHOST (default localhost); set PGPASSWORD if needed.
set -e
db=${1:?usage: createdb.sh DBNAME}
dir=$(cd "$(dirname "$0")" && pwd)
export PGHOST=${PGHOST:-localhost} PGUSER=${PGUSER:-postgres}
if [ -z "$(psql -d postgres -tAc "SELECT 1 FROM pg_database WHERE datname = '$db'")" ]; then
	createdb "$db"
fi
psql -q -v ON_ERROR_STOP=1 -d "$db" \
	-c 'SET client_min_messages = warning' \
	-c 'CREATE EXTENSION IF NOT EXISTS postgis' \
	-c 'CREATE EXTENSION IF NOT EXISTS pgrouting' \
	-f "$dir/../../../stubs/sql/pgrouting_legacy.sql" \
	-f "$dir/schema.sql"
