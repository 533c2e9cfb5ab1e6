#!/bin/sh
# Starts the app as a user would: the backend replacement and an MQTT broker (Debian's mosquitto)
# on this machine, then MainApplication and MainActivity under Robolectric, printing the screen.
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests test-compile
java -cp target/classes backend.BackendServer 8099 stubs/backend/dynamic-config.json &
BACKEND=$!
mosquitto -p 1883 &
BROKER=$!
trap 'kill $BACKEND $BROKER' EXIT
sleep 1
mvn -B surefire:test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false | grep -E '^\[(screen|backend)\]|BUILD|Tests run:'
