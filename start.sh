#!/bin/sh
# Builds the game, starts the level server stand-in on 127.0.0.1 and opens the game in
# MicroEmulator's phone window; the JVM's proxy setting sends the game's level downloads there.
set -e
cd "$(dirname "$0")"
PORT=${LEVEL_PORT:-18080}
mvn -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(cat target/classpath.txt)
java -cp "$CP" levelserver.LevelServer "$PORT" stubs/levels &
SERVER=$!
trap 'kill $SERVER' EXIT INT TERM
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$CP" org.microemu.app.Main ${RMS:+--rms $RMS} jallano.JallaNoMIDlet
