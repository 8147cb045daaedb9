#!/usr/bin/env bash
# Starts the app under Robolectric (the Android host here) with every stand-in in stubs/ running,
# saves the screen to target/screen.png and prints its texts. Usage: scripts/start.sh [seconds]
set -euo pipefail
cd "$(dirname "$0")/.."
pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT
for stub in stubs/*.java; do
    [ -e "$stub" ] || continue
    java "$stub" & pids+=($!)
done
sleep 2
# The settings (pom.xml <properties>) point every outside address at the stand-ins.
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dnetmon.run.seconds="${1:-3}"
