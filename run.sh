#!/bin/sh
# Starts the game in MicroEmulator as a 240x320 phone. Builds first (mvn), then runs.
# JVM options (e.g. -Dbluecove.stack=emulator ...) go in JAVA_OPTS; further arguments are
# passed to MicroEmulator (e.g. --rms memory; file is its default). --quit ends the
# emulator when the game quits. The MIDlet's properties (SiteURL,
# MIDlet-Info-URL) come from src/main/jad/unnamed.jad.
cd "$(dirname "$0")" || exit 1
mvn -q -B compile dependency:build-classpath \
    -Dmdep.outputFile=target/classpath.txt || exit 1
exec java $JAVA_OPTS -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
    --resizableDevice 240 320 --appclassloader system --quit \
    --propertiesjad src/main/jad/unnamed.jad unnamed.NET_Lizard "$@"
