# CouchDB for the attributes pool tests: CouchDB is not among Debian's packages, so the
# CouchDB-compatible pouchdb-server from npm, in memory, on this machine only. Source this file from
# .ci/run (". .ci/couch.sh" or paste it in) after the Xvfb lines and before the Maven run: it installs the
# server into $POUCH_DIR when missing, starts it on 127.0.0.1:$POUCH_PORT (.ci/run stops it on exit), and exports
# FOCUS_TEST_COUCHDB_URL, which the tests read (also as the system property focus.test.couchdb.url).
# Without it the pool tests skip.
POUCH_DIR=${POUCH_DIR:-${TMPDIR:-/tmp}/focus-pouchdb} POUCH_PORT=${POUCH_PORT:-15984}
command -v npm >/dev/null || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq npm >/dev/null; }
[ -x "$POUCH_DIR/node_modules/.bin/pouchdb-server" ] || npm install --silent --no-audit --no-fund --prefix "$POUCH_DIR" pouchdb-server@4.2.0 >/dev/null
(cd "$POUCH_DIR" && exec node_modules/.bin/pouchdb-server --in-memory --host 127.0.0.1 --port "$POUCH_PORT" >pouchdb.log 2>&1) &
pids+=($!)
for i in $(seq 1 60); do (echo >"/dev/tcp/127.0.0.1/$POUCH_PORT") 2>/dev/null && break; sleep 0.5; done
export FOCUS_TEST_COUCHDB_URL="http://127.0.0.1:$POUCH_PORT"
