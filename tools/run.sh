#!/usr/bin/env bash
# Starts the backend stand-in from stubs/ on this machine, then the app (MainActivity under
# Robolectric, built with its backend setting pointed at the stand-in), and prints what the first
# screen shows once the startup sync has run.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
(cd stubs && npm ci --no-audit --no-fund --silent)
SUPABASE_ANON_KEY=local-stand-in-key node stubs/server.js &
stand_in=$!
trap 'kill $stand_in' EXIT
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dsupabase.url=http://127.0.0.1:54321 -Dsupabase.anonKey=local-stand-in-key
