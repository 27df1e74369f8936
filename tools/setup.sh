#!/usr/bin/env bash
# One-time machine setup for the build: Debian's aapt (v1) and the API 29 framework-res.apk it uses as -I.
set -euo pipefail
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update
  apt-get install -y aapt android-framework-res unzip
fi
