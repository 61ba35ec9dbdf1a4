#!/bin/sh
# Starts the program: the stand-ins from stubs/ on loopback, then MainActivity under Robolectric
# (launcher intent, or a VIEW intent with the URL given as $1); prints the visible screen's texts.
# Build once first with ./build.sh (installs what the build needs).
cd "$(dirname "$0")"
exec mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dlaunch.url="${1:-}" -Dlaunch.codes="${LAUNCH_CODES:-123456}" -Dlaunch.seconds="${LAUNCH_SECONDS:-5}" \
  -DtrimStackTrace=false -Dsurefire.printSummary=false -DredirectTestOutputToFile=false
