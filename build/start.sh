#!/bin/bash
# Starts the app: launches its LAUNCHER activity under Robolectric, the Android host, and prints the screen it reaches.
set -e
cd "$(dirname "$0")/.."
bash build/setup.sh
bash chat-server/prosody.sh start
trap 'bash chat-server/prosody.sh stop' EXIT
export SELTAVIA_PROSODYCTL="bash $PWD/chat-server/prosody.sh"
mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false "$@"
