#!/bin/bash
# Starts the app: launches its LAUNCHER activity under Robolectric, the Android host, and prints the screen it reaches.
set -e
cd "$(dirname "$0")/.."
bash build/setup.sh
mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false "$@"
