#!/usr/bin/env bash
# Runs the host's stand-in example for the plug-in in 001_com (stubs/src/main/java/pluginhost):
# installs PostgreSQL from Debian's packages if it is missing, starts its cluster on 127.0.0.1,
# makes the example's role and database, and runs the example from the built classes
# (target/classes, built with mvn if it is not there yet). As root.
set -euo pipefail
cd "$(dirname "$0")/.."
DB=nexpose_plugin_example
DB_USER=pluginhost
DB_PASSWORD=pluginhost
CLASSES=${CLASSES:-target/classes}

if ! command -v pg_ctlcluster >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
VERSION=$(ls /usr/lib/postgresql | sort -V | tail -n 1)
pg_lsclusters -h | awk -v v="$VERSION" '$1 == v && $2 == "main" { found = 1 } END { exit !found }' || pg_createcluster "$VERSION" main >/dev/null
if ! pg_lsclusters -h | awk -v v="$VERSION" '$1 == v && $2 == "main" && $4 == "online" { found = 1 } END { exit !found }'; then
    pg_ctlcluster "$VERSION" main start -o "-c listen_addresses=127.0.0.1"
fi
PORT=$(pg_lsclusters -h | awk -v v="$VERSION" '$1 == v && $2 == "main" { print $3 }')
psql_admin() { su postgres -c "psql -p $PORT -qAt -c \"$1\""; }
[ "$(psql_admin "SELECT 1 FROM pg_roles WHERE rolname = '$DB_USER'")" = 1 ] || psql_admin "CREATE ROLE $DB_USER LOGIN PASSWORD '$DB_PASSWORD'"
[ "$(psql_admin "SELECT 1 FROM pg_database WHERE datname = '$DB'")" = 1 ] || psql_admin "CREATE DATABASE $DB OWNER $DB_USER"

if [ -z "${CLASSPATH_FILE:-}" ]; then
    [ -f "$CLASSES/pluginhost/PluginHostExample.class" ] || mvn -q -B -Dstyle.color=never -DskipTests compile
    mkdir -p target
    CLASSPATH_FILE=target/plugin-example.classpath
    mvn -q -B -Dstyle.color=never dependency:build-classpath -Dmdep.outputFile="$CLASSPATH_FILE" >/dev/null
fi
exec java -cp "$CLASSES:$(cat "$CLASSPATH_FILE")" -Dpluginhost.jdbc.url="jdbc:postgresql://127.0.0.1:$PORT/$DB" \
    -Dpluginhost.jdbc.user="$DB_USER" -Dpluginhost.jdbc.password="$DB_PASSWORD" pluginhost.PluginHostExample
