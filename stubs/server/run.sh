#!/usr/bin/env bash
# Builds and runs the stand-in server (CRM web services, business-card service, directions).
# Usage: stubs/server/run.sh [port]   (default 8080)
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
gson="$HOME/.m2/repository/com/google/code/gson/gson/2.13.2/gson-2.13.2.jar"
if [ ! -f "$gson" ]; then
  mvn -q dependency:get -Dartifact=com.google.code.gson:gson:2.13.2
fi
out="${STUBSERVER_OUT:-/tmp/stubserver-classes}"
rm -rf "$out" && mkdir -p "$out"
javac -encoding UTF-8 --release 17 -cp "$gson" -d "$out" "$here"/src/stubserver/*.java
exec java -cp "$out:$gson" stubserver.StubServer "${1:-8080}" "$here/seed.json"
