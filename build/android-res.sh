#!/usr/bin/env bash
# Android's build steps that Maven lacks. "main": put every AAR's classes on the class path
# (unpacked into target/classes) and make R and the compiled resources with Debian's aapt from the
# app's res/ and every AAR's res/. "test": the same for the AARs only the tests use, plus the file
# through which Robolectric finds the compiled resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
unpack() { # AAR file, destination of its classes; the AAR stays unpacked in target/aar/NAME
  dir=$T/aar/$(basename "$1" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    # Debian's framework (before API 31) lacks android:lStar, which androidx.core's ColorStateListItem
    # names. An attr of the app's own under the same field name keeps R whole; colour lists then
    # take no lStar, as before API 31.
    if [ -f "$dir/res/values/values.xml" ]; then
      sed -i 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' "$dir/res/values/values.xml"
    fi
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
  done
}
if [ "$1" = main ]; then
  mkdir -p $T/classes $T/generated-sources/r
  res=(-S src/main/res) packages=()
  for file in $T/aars/main/*.aar; do
    unpack "$file" $T/classes
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
  extra=$(IFS=:; echo "${packages[*]}")
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I "$2" -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
  # aapt also writes Manifest classes for the declared permission; the app keeps its own.
  find $T/generated-sources/r -name Manifest.java -delete
else
  mkdir -p $T/test-classes/com/android/tools
  for file in $T/aars/test/*.aar; do
    if [ ! -f "$T/aars/main/$(basename "$file")" ]; then unpack "$file" $T/test-classes; fi
  done
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.pridenor.temperature\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
fi
