#!/usr/bin/env bash
# Builds the app and runs every test on a clean checkout. Installs Debian's aapt and the framework
# resources it builds against when they are missing.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq
    apt-get install -y -qq aapt android-framework-res
fi
mvn -B --no-transfer-progress test "$@"
