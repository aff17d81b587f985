#!/bin/sh
# Starts the console that bin/setup-console.sh set up in <dir> (default: run/ in the project),
# and starts it again whenever it stops to restart (exit code 3, NSC.RESTART_EXIT_CODE).
set -e

PROJECT=$(cd "$(dirname "$0")/.." && pwd)
DIR=$(cd "${1:-$PROJECT/run}" && pwd)

"$PROJECT/bin/setup-postgres.sh"

# The classes that mvn package built, and the pom's dependencies.
(cd "$PROJECT" && mvn -q -B dependency:build-classpath "-Dmdep.outputFile=$DIR/classpath.txt" >/dev/null)
CP="$PROJECT/target/classes:$(cat "$DIR/classpath.txt")"

# Spring 4's configuration classes and Tomcat 8.0 reach into these JDK packages.
OPENS="--add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.io=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED --add-opens java.base/java.util.concurrent=ALL-UNNAMED --add-opens java.rmi/sun.rmi.transport=ALL-UNNAMED"

cd "$DIR/nsc"
# A stop of this script (Ctrl-C, SIGTERM) stops the console, which then exits.
trap 'kill -TERM "$pid" 2>/dev/null' INT TERM
while true; do
    java $OPENS -cp "$CP" "-Dlog4j.configuration=file:$DIR/nsc/conf/log4j.properties" com.belbeno.nexpose.nsc.NSC "$DIR/nsc" &
    pid=$!
    rc=0
    wait "$pid" || rc=$?
    # A trapped signal ends the first wait early; the second one waits for the console's exit.
    if kill -0 "$pid" 2>/dev/null; then
        rc=0
        wait "$pid" || rc=$?
    fi
    if [ "$rc" -ne 3 ]; then
        exit "$rc"
    fi
done
