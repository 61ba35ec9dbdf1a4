#!/bin/sh
# Starts the program: the stand-ins from stubs/ on loopback, then MainActivity under Robolectric
# (launcher intent, or a VIEW intent with the URL given as $1); prints the visible screen's texts.
# Build once first with ./build.sh (installs what the build needs).
cd "$(dirname "$0")"
# Robolectric draws the screen only with its native graphics, shipped for x86_64 Linux
GRAPHICS=LEGACY; [ "$(uname -m)" = x86_64 ] && GRAPHICS=NATIVE
exec mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dlaunch.url="${1:-}" -Dlaunch.codes="${LAUNCH_CODES:-123456}" -Dlaunch.seconds="${LAUNCH_SECONDS:-5}" \
  -Drobolectric.graphicsMode=$GRAPHICS -DtrimStackTrace=false -Dsurefire.printSummary=false -DredirectTestOutputToFile=false
