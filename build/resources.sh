#!/usr/bin/env bash
# Unpacks the AARs Maven copied (classes into the class folders, res/ for aapt) and runs Debian's aapt
# to make com.mdprime.ottgold.R, each library's R, and the compiled resources Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar $T/generated-sources/r
res_args=(-S src/main/res)
# The bundled assets (src/main/assets) go into the same APK, where AssetManager finds them.
if [ -d src/main/assets ]; then res_args+=(-A src/main/assets); fi
packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes -x 'META-INF/*'
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
for aar in $T/aars-test/*.aar; do
  name=$(basename "$aar" .aar)
  [ -f "$T/aars/$name.aar" ] && continue
  dir=$T/aar-test/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/test-classes -x 'META-INF/*'
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -I $FRAMEWORK \
  -J $T/generated-sources/r -F $T/resources.ap_ --min-sdk-version 21 --target-sdk-version 34
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.mdprime.ottgold
PROPS
