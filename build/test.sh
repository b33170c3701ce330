#!/bin/bash
# Builds the app and runs every test.
set -e
cd "$(dirname "$0")/.."
bash build/setup.sh
bash chat-server/prosody.sh start
trap 'bash chat-server/prosody.sh stop' EXIT
export SELTAVIA_PROSODYCTL="bash $PWD/chat-server/prosody.sh"
mvn -B test "$@"
