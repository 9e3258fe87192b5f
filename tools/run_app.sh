#!/usr/bin/env bash
# Starts the stand-in backend, runs the app from its launcher activity under Robolectric against it
# (LauncherRun: texts printed, screenshots in target/screens), then stops the backend.
# Arguments go to the backend, e.g. -Dversion.code=2 -Dforce.update=1.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${BACKEND_PORT:-8089}
mkdir -p target
mvn -q -B -f stubs/backend/pom.xml compile
mvn -q -B -f stubs/backend/pom.xml exec:java -Dport="$port" "$@" > target/backend.log 2>&1 &
backend=$!
trap 'kill $backend 2>/dev/null' EXIT
for _ in $(seq 120); do
    grep -q "backend listening" target/backend.log && break
    kill -0 $backend 2>/dev/null || { cat target/backend.log; exit 1; }
    sleep 1
done
mvn -B test -Dtest=LauncherRun -Dtormetor.backend="http://127.0.0.1:$port" \
    | grep -v '^\[INFO\]\|^\[WARNING\]\|^Progress\|^Download'
