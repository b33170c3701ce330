#!/bin/bash
# Builds the app and runs every test.
set -e
cd "$(dirname "$0")/.."
bash build/setup.sh
mvn -B test "$@"
