#!/bin/bash
# Starts the app: with the chat server up (as for the tests), launches its LAUNCHER activity under Robolectric,
# the Android host, and prints the screen it reaches (Launch starts the backend stand-in).
exec bash "$(dirname "$0")/test.sh" -q -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false "$@"
