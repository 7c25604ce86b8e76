#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here: unpacks the AARs that Maven copied to
# target/aar, puts their classes on the class path, and runs aapt for R and the resource apk.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/test-classes $T/generated-sources/r
res=(-S src/main/res)
pkgs=()
unpack() { # aar, folder for its classes
  local aar=$1 out=$2 x=$T/aar-x/$(dirname "${1#$T/aar/*/}" | tr / .)
  mkdir -p "$x" && unzip -qo "$aar" -d "$x"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null || true
  done
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    # aapt v1 rejects a format on android: attributes inside declare-styleable
    find "$x/res" -path '*values*' -name '*.xml' -exec sed -i -E 's/<attr format="[^"]*" (name="android:)/<attr \1/g' {} +
    res+=(-S "$x/res")
    local p
    p=$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ "$p" = com.google.android.material ] || pkgs+=("$p")
  fi
}
main_aars=$(find $T/aar/main -name '*.aar' | sort)
for a in $main_aars; do unpack "$a" $T/classes; done
for a in $(find $T/aar/test -name '*.aar' | sort); do
  [ -f "$T/aar/main/${a#$T/aar/test/}" ] || unpack "$a" $T/test-classes
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx com.zalrobex.downloadmusic | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -A src/main/assets -J $T/generated-sources/r --custom-package com.zalrobex.downloadmusic \
  --extra-packages "$extra" -F $T/resources.ap_
