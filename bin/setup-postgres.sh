#!/bin/sh
# Installs PostgreSQL from Debian's packages when it is missing and starts its cluster, listening
# on 127.0.0.1 only. With arguments it also makes a login role and its database when they are
# missing; the role may create roles (the console makes its silo's administrator role and a user
# for each report's data model):
#   bin/setup-postgres.sh [<user> <password> [<database>]]
# Runs as root (CI) or, through sudo, as another user.
set -e

SUDO=
if [ "$(id -u)" -ne 0 ]; then
    SUDO=sudo
fi

if ! ls /usr/lib/postgresql/*/bin/pg_ctl >/dev/null 2>&1; then
    $SUDO apt-get update
    $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi

VERSION=$(ls /usr/lib/postgresql | sort -n | tail -n 1)

# A container may hold the package without its cluster.
if [ ! -d "/etc/postgresql/$VERSION/main" ]; then
    $SUDO pg_createcluster "$VERSION" main
fi

CONF="/etc/postgresql/$VERSION/main/postgresql.conf"
if ! grep -q "^listen_addresses = '127.0.0.1'" "$CONF"; then
    echo "listen_addresses = '127.0.0.1'" | $SUDO tee -a "$CONF" >/dev/null
    if pg_lsclusters -h | grep -q "^$VERSION *main .* online"; then
        $SUDO pg_ctlcluster "$VERSION" main restart
    fi
fi

if ! pg_lsclusters -h | grep -q "^$VERSION *main .* online"; then
    $SUDO pg_ctlcluster "$VERSION" main start
fi

PORT=$(pg_lsclusters -h | awk -v v="$VERSION" '$1 == v && $2 == "main" { print $3 }')

# Waits until the server takes connections on the loopback address.
i=0
until pg_isready -q -h 127.0.0.1 -p "$PORT"; do
    i=$((i + 1))
    if [ "$i" -gt 30 ]; then
        echo "PostgreSQL did not start on 127.0.0.1:$PORT" >&2
        exit 1
    fi
    sleep 1
done

as_postgres() {
    if [ "$(id -u)" -eq 0 ]; then
        runuser -u postgres -- "$@"
    else
        sudo -u postgres "$@"
    fi
}

psql_admin() {
    (cd /tmp && as_postgres psql -X -q -v ON_ERROR_STOP=1 -p "$PORT" "$@")
}

if [ $# -ge 2 ]; then
    USER_NAME=$1
    PASSWORD=$2
    DATABASE=${3:-$1}
    if [ -z "$(psql_admin -tAc "SELECT 1 FROM pg_roles WHERE rolname = '$USER_NAME'")" ]; then
        psql_admin -c "CREATE ROLE \"$USER_NAME\" LOGIN PASSWORD '$PASSWORD'"
    fi
    psql_admin -c "ALTER ROLE \"$USER_NAME\" CREATEROLE"
    if [ -z "$(psql_admin -tAc "SELECT 1 FROM pg_database WHERE datname = '$DATABASE'")" ]; then
        psql_admin -c "CREATE DATABASE \"$DATABASE\" OWNER \"$USER_NAME\""
    fi
fi

echo "PostgreSQL $VERSION is running on 127.0.0.1:$PORT."
