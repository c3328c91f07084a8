#!/usr/bin/env bash
# Builds the app and runs every test, on a new machine too: installs Debian's aapt and framework
# resources and the backend stand-in's npm package, then runs Maven with the app's backend setting
# pointed at this machine, where the tests start the stand-in (stubs/server.js) themselves.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
(cd stubs && npm ci --no-audit --no-fund --silent)
mvn -B test -Dsupabase.url=http://127.0.0.1:54321 -Dsupabase.anonKey=local-stand-in-key "$@"
