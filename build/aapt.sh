#!/usr/bin/env bash
# Runs in generate-sources: unpacks the AARs that Maven copied into target/aars, puts their classes on the
# class path, and makes R (com.galvevia and every AAR's package) and the resources apk that
# Robolectric reads, with Debian's aapt against Debian's framework-res.apk.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
gen=$T/generated-sources/r
mkdir -p "$gen" "$T/classes/com/android/tools" "$T/test-classes"
res=(-S src/main/res)
for aar in $(find "$T/aars" -name '*.aar'); do
  [ -d "${aar%.aar}" ] || unzip -qo "$aar" -d "${aar%.aar}"
done
pkgs=()
for manifest in $(find "$T/aars" -name AndroidManifest.xml | sort); do
  dir=$(dirname "$manifest")
  out=$T/classes
  case "$dir" in */androidx/test/*) out=$T/test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then (cd "$out" && unzip -qo "$jar"); fi
  done
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --extra-packages "$extra" \
  -F "$T/resources.ap_"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.galvevia
PROPS
