#!/usr/bin/env bash
# The start: builds the app and runs it in Robolectric from its launcher activity (src/start/java/.../Start.java);
# it prints the texts of the screen that it reaches and writes its picture to target/start/app.png.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -Pstart test "$@"
