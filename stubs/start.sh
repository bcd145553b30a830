#!/usr/bin/env bash
# Builds the app and starts it under Robolectric with the stand-in host (stubs/Launcher.kt).
# Options pass through to the launcher, e.g. --manual-host 127.0.0.1:36100.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test < /dev/null
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/test.classpath)" \
  emu.x360mobile.controller.stubs.LauncherKt "$@"
