#!/usr/bin/env bash
# The app on this machine: builds if needed, then AppLauncher (src/test/java) starts the backend
# stand-in, points the app at it and opens MainActivity and DeviceActivationActivity under
# Robolectric, printing what each screen and its dialogs show. Robolectric's native graphics
# (screenshots in target/screens/) exists only for x86-64 here; elsewhere it prints the texts only.
set -euo pipefail
cd "$(dirname "$0")"
graphics=LEGACY
[ "$(uname -s)-$(uname -m)" = Linux-x86_64 ] && graphics=NATIVE
exec ./run-tests.sh -q -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  -Drobolectric.graphicsMode=$graphics
