#!/bin/sh
# Sets a console up in <dir> (default: run/ in the project): starts PostgreSQL on 127.0.0.1
# (bin/setup-postgres.sh), lays out the console's root directory from install/, and runs the
# first-time configuration (ExternalDatabaseConfigurator <dir>/nsc <dir>/nse, the FirstTimeConfigurator of
# a console on this PostgreSQL): configuration, certificate, database, administrator and the local scan
# engine. Needs the built classes (mvn package).
#   NSC_DB_PASSWORD     password of the database role nxpgsql (default nxpgsql)
#   NSC_ADMIN_USER      administrator's login (default nxadmin)
#   NSC_ADMIN_PASSWORD  administrator's password (default nxpassword)
#   NSC_ADMIN_EMAIL     administrator's e-mail (default nxadmin@localhost)
set -e

PROJECT=$(cd "$(dirname "$0")/.." && pwd)
DIR=${1:-$PROJECT/run}
mkdir -p "$DIR"
DIR=$(cd "$DIR" && pwd)

"$PROJECT/bin/setup-postgres.sh" nxpgsql "${NSC_DB_PASSWORD:-nxpgsql}" nexpose

# What is already there (a configured console) is kept.
cp -R -n "$PROJECT/install/." "$DIR/"
mkdir -p "$DIR/nsc/webapps/console/scripts" "$DIR/nsc/temp" "$DIR/nsc/licenses" "$DIR/nsc/logs" "$DIR/plugins/fp/builtin" "$DIR/shared/reportImages/builtin"

# The support package reads the database's settings where a bundled database keeps them
# (nsc/nxpgsql/nxpdata): a copy of those of the cluster that bin/setup-postgres.sh started.
SUDO=
if [ "$(id -u)" -ne 0 ]; then
    SUDO=sudo
fi
VERSION=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
PGDATA=$(pg_lsclusters -h | awk -v v="$VERSION" '$1 == v && $2 == "main" { print $6 }')
mkdir -p "$DIR/nsc/nxpgsql/nxpdata"
for f in /etc/postgresql/$VERSION/main/*.conf "$PGDATA/PG_VERSION"; do
    $SUDO cat "$f" > "$DIR/nsc/nxpgsql/nxpdata/$(basename "$f")"
done

# The classes that mvn package built, and the pom's dependencies.
(cd "$PROJECT" && mvn -q -B dependency:build-classpath "-Dmdep.outputFile=$DIR/classpath.txt" >/dev/null)
CP="$PROJECT/target/classes:$(cat "$DIR/classpath.txt")"

if [ ! -f "$DIR/nsc/conf/nsc.xml" ]; then
    (cd "$DIR/nsc" && java -cp "$CP" "-Dlog4j.configuration=file:$DIR/nsc/conf/log4j.properties" \
        "-Dcom.belbeno.nexpose.ftc.dbPassword=${NSC_DB_PASSWORD:-nxpgsql}" \
        "-Dcom.belbeno.nexpose.ftc.adminUser=${NSC_ADMIN_USER:-nxadmin}" \
        "-Dcom.belbeno.nexpose.ftc.adminPassword=${NSC_ADMIN_PASSWORD:-nxpassword}" \
        "-Dcom.belbeno.nexpose.ftc.adminEmail=${NSC_ADMIN_EMAIL:-nxadmin@localhost}" \
        com.belbeno.nexpose.nsc.ExternalDatabaseConfigurator "$DIR/nsc" "$DIR/nse")
fi

for f in conf/nsc.xml keystores/nsc.ks conf/userdb.xml; do
    if [ ! -f "$DIR/nsc/$f" ]; then
        echo "The first-time configuration did not make $DIR/nsc/$f." >&2
        exit 1
    fi
done
echo "The console is set up in $DIR; start it with bin/start-console.sh $DIR"
