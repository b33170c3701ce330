#!/bin/bash
# Installs the Debian packages the build and the tests need, when they are missing.
set -e
need=()
command -v aapt >/dev/null || need+=(aapt)
command -v python3 >/dev/null || need+=(python3)
command -v openssl >/dev/null || need+=(openssl)
command -v prosody >/dev/null || need+=(prosody)
[ -d /usr/lib/prosody/modules/mod_privacy_lists ] || need+=(prosody-modules)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${need[@]}"
  { service prosody stop || prosodyctl stop; } >/dev/null 2>&1 || true   # the project runs its own, with its own configuration
fi
