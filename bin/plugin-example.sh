#!/usr/bin/env bash
# Runs the host's stand-in example for the project's plug-in (stubs/src/main/java/pluginhost):
# has bin/setup-postgres.sh install and start PostgreSQL on 127.0.0.1 and make the example's role
# and database, and runs the example from the built classes
# (target/classes, built with mvn if it is not there yet). As root.
set -euo pipefail
cd "$(dirname "$0")/.."
DB=nexpose_plugin_example
DB_USER=pluginhost
DB_PASSWORD=pluginhost
CLASSES=${CLASSES:-target/classes}

sh bin/setup-postgres.sh "$DB_USER" "$DB_PASSWORD" "$DB" >/dev/null
VERSION=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
PORT=$(pg_lsclusters -h | awk -v v="$VERSION" '$1 == v && $2 == "main" { print $3 }')

if [ -z "${CLASSPATH_FILE:-}" ]; then
    [ -f "$CLASSES/pluginhost/PluginHostExample.class" ] || mvn -q -B -Dstyle.color=never -DskipTests compile
    mkdir -p target
    CLASSPATH_FILE=target/plugin-example.classpath
    mvn -q -B -Dstyle.color=never dependency:build-classpath -Dmdep.outputFile="$CLASSPATH_FILE" >/dev/null
fi
exec java -cp "$CLASSES:$(cat "$CLASSPATH_FILE")" -Dpluginhost.jdbc.url="jdbc:postgresql://127.0.0.1:$PORT/$DB" \
    -Dpluginhost.jdbc.user="$DB_USER" -Dpluginhost.jdbc.password="$DB_PASSWORD" pluginhost.PluginHostExample
