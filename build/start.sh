#!/usr/bin/env bash
# Starts Hop as a user would, under Robolectric: bash build/start.sh [URL]
# Prints the texts on the screen; on x86_64 it also saves target/screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
graphics=LEGACY
# Robolectric's native graphics ship for linux x86_64 only.
[ "$(uname -m)" = x86_64 ] && graphics=NATIVE
mvn -B -q test -Dtest=StartApp -Dhop.url="${1:-}" -Drobolectric.graphicsMode=$graphics
