#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpacks the androidx AARs (classes onto the class
# path, resources for aapt), runs Debian's aapt (R classes, resources.ap_) and aidl, and writes the
# test_config.properties Robolectric reads. Called by the pom in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target x=target/aar-unpacked gen=target/generated-sources
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$x" "$gen/r" "$gen/aidl"
mkdir -p "$x" "$gen/r" "$gen/aidl" "$t/classes" "$t/test-classes/com/android/tools"

res=() packages=()
unpack() { # aar, class output
  local d="$x/$(basename "$1" .aar)"
  [ -d "$d" ] && return 0
  unzip -qo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 reads no aapt2-style <id name="x"/> in values
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
}
for a in "$t"/aar/main/*.aar; do unpack "$a" "$t/classes"; done
for a in "$t"/aar/test/*.aar; do unpack "$a" "$t/test-classes"; done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -J "$gen/r" -F "$t/resources.ap_"
# the committed R classes keep their ids
rm -f "$gen/r/by/peltelin/android/mivodor/R.java" "$gen/r/androidx/cardview/R.java"

find src/main/aidl -name '*.aidl' -exec grep -l '^interface' {} + |
  xargs aidl --lang=java -I src/main/aidl -o "$gen/aidl"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=by.peltelin.android.mivodor
PROPS
