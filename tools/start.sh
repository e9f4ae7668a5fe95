#!/usr/bin/env bash
# The start: builds the app and runs it in Robolectric from its launcher activity (src/start/java/.../Start.java),
# with the portal stand-in (stubs/portal) serving; it prints the texts of the screen that it reaches and writes
# its picture to target/start/app.png. The stand-in's output (its PINs too) goes to target/start/portal.log.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/start
python3 stubs/portal/server.py --port 0 > target/start/portal.log 2>&1 &
portal=$!
trap 'kill $portal' EXIT
for _ in $(seq 50); do grep -q "listening on" target/start/portal.log && break; sleep 0.1; done
url=$(sed -n 's/.*listening on //p' target/start/portal.log)
mvn -B -q -Pstart test -Dportal.server="$url" "$@"
