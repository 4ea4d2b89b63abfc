#!/usr/bin/env bash
# Unpacks the AAR libraries and compiles the Android resources with aapt into R.java and a resource apk.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target/android
rm -rf "$T/aar" "$T/r"; mkdir -p "$T/aar" "$T/r" target/classes target/test-classes
for scope in main test; do
  for a in target/aar-$scope/*.aar; do
    [ -e "$a" ] || continue
    n=$(basename "$a" .aar); d=$T/aar/$n
    mkdir -p "$d"; unzip -qo "$a" -d "$d"
    dest=target/classes; [ $scope = test ] && dest=target/test-classes
    # unzip ends with 11 when a jar has no META-INF to leave out.
    if [ -f "$d/classes.jar" ]; then unzip -qqo "$d/classes.jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; fi
  done
done
res=(-S src/main/res); pkgs=()
for d in $T/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -d "$d/res" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$T/r" -F "$T/resources.ap_" \
  ${extra:+--extra-packages "$extra"}
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.tordeno.streaks.streaks_android_htn
P
