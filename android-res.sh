#!/usr/bin/env bash
# Build step run by pom.xml (generate-sources): unpacks the AARs, puts their classes on the class path
# and compiles the resources with Debian's aapt into the APK that Robolectric reads, generating R
# for Capacitor (com.getcapacitor.android) and the AndroidX packages; the app's R is R.java.
set -euo pipefail
cap=$1   # Capacitor's src/main, from pom.xml
res=(-S src/main/res -S "$cap/res")
extra=()
for aar in target/aars/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    # Debian's aapt wants <item type="id"> where newer AARs write <id>
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"[^/]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    extra+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A src/main/assets -A "$cap/assets" \
  -F target/resources.ap_ -J target/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${extra[*]}")"
