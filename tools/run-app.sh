#!/usr/bin/env bash
# Starts the app the way its host does here: the stub cloud server, then Robolectric launching the
# launcher activity with the cloud setting pointed at the stub. Prints the screen the app reaches.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8765}
python3 stubs/cloud_server.py --port "$port" "$@" &
stub=$!
trap 'kill $stub' EXIT
mvn -B -q -ntp test -Dtest=AppHost -Dtorsato.cloud.url="http://127.0.0.1:$port"
