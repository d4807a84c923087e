# Databases for the focusData tests: PostgreSQL and MariaDB from Debian's packages, on this
# machine only. Source this file from .ci/run (". .ci/db.sh" or paste it in) before the Maven run: it
# installs what is missing, starts both servers, makes the test user and database in each, and exports
# the settings the tests read (FOCUS_TEST_PG_* and FOCUS_TEST_MYSQL_*; tests also take the same names as
# system properties focus.test.pg.url etc.). Without these settings the DB tests skip.
FOCUS_DB_USER=focus FOCUS_DB_PASS=focuspw FOCUS_DB_NAME=focustest
if ! command -v pg_ctlcluster >/dev/null || ! command -v mysqld_safe >/dev/null; then
	apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql mariadb-server >/dev/null
fi
# PostgreSQL: the package's own cluster (created by the package; made here if absent)
PG_VER=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$PG_VER main" || pg_createcluster "$PG_VER" main >/dev/null
pg_ctlcluster "$PG_VER" main status >/dev/null 2>&1 || pg_ctlcluster "$PG_VER" main start
PG_PORT=$(pg_lsclusters -h | awk -v v="$PG_VER" '$1==v && $2=="main" {print $3}')
for i in $(seq 1 30); do su postgres -c "psql -p $PG_PORT -qtAc 'select 1'" >/dev/null 2>&1 && break; sleep 1; done
su postgres -c "psql -p $PG_PORT -qtAc \"select 1 from pg_roles where rolname='$FOCUS_DB_USER'\"" | grep -q 1 \
	|| su postgres -c "psql -p $PG_PORT -qc \"create role $FOCUS_DB_USER login\""
su postgres -c "psql -p $PG_PORT -qc \"alter role $FOCUS_DB_USER password '$FOCUS_DB_PASS'\""
su postgres -c "psql -p $PG_PORT -qtAc \"select 1 from pg_database where datname='$FOCUS_DB_NAME'\"" | grep -q 1 \
	|| su postgres -c "createdb -p $PG_PORT -O $FOCUS_DB_USER $FOCUS_DB_NAME"
# MariaDB
if ! mariadb -uroot -e 'select 1' >/dev/null 2>&1; then
	service mariadb start >/dev/null 2>&1 || (mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld && (mysqld_safe >/dev/null 2>&1 &))
	for i in $(seq 1 30); do mariadb -uroot -e 'select 1' >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -uroot -e "create database if not exists $FOCUS_DB_NAME;
	create user if not exists '$FOCUS_DB_USER'@'localhost' identified by '$FOCUS_DB_PASS';
	create user if not exists '$FOCUS_DB_USER'@'127.0.0.1' identified by '$FOCUS_DB_PASS';
	alter user '$FOCUS_DB_USER'@'localhost' identified by '$FOCUS_DB_PASS';
	alter user '$FOCUS_DB_USER'@'127.0.0.1' identified by '$FOCUS_DB_PASS';
	grant all on $FOCUS_DB_NAME.* to '$FOCUS_DB_USER'@'localhost';
	grant all on $FOCUS_DB_NAME.* to '$FOCUS_DB_USER'@'127.0.0.1';"
MY_PORT=$(mariadb -uroot -NBe 'select @@port')
export FOCUS_TEST_PG_URL="jdbc:postgresql://localhost:$PG_PORT/$FOCUS_DB_NAME"
export FOCUS_TEST_PG_USER=$FOCUS_DB_USER FOCUS_TEST_PG_PASSWORD=$FOCUS_DB_PASS
export FOCUS_TEST_MYSQL_URL="jdbc:mysql://localhost:$MY_PORT/$FOCUS_DB_NAME"
export FOCUS_TEST_MYSQL_USER=$FOCUS_DB_USER FOCUS_TEST_MYSQL_PASSWORD=$FOCUS_DB_PASS
# Usage reports: the database "focususage" that the usage server stand-in (stubs/usageserver) writes and
# the tests' UsageDBUtil reads (pom.xml passes focus.usage.db.url to the tests)
su postgres -c "psql -p $PG_PORT -qtAc \"select 1 from pg_roles where rolname='focususage'\"" | grep -q 1 \
	|| su postgres -c "psql -p $PG_PORT -qc \"create role focususage login password 'focususage'\""
su postgres -c "psql -p $PG_PORT -qtAc \"select 1 from pg_database where datname='focususage'\"" | grep -q 1 \
	|| su postgres -c "createdb -p $PG_PORT -O focususage focususage"
