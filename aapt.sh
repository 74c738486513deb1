#!/bin/bash
# Puts the AARs' classes on the class path and makes R with Debian's aapt (run by Maven in generate-sources).
set -e
cd target
res=() pkgs=()
for aar in aar/*/*.aar; do
  dir=aar/x/$(basename "$aar" .aar)
  out=classes; [[ $aar == aar/test/* ]] && out=test-classes
  mkdir -p "$dir" "$out" && (cd "$dir" && jar xf "../../../$aar")
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$j" ] && (cd "$out" && jar xf "../$j"); done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1))
done
mkdir -p generated-sources/r assets test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$(dirname "$PWD")/src/main/AndroidManifest.xml
android_merged_assets=$PWD/assets
android_custom_package=com.prinero.chromecastwallpaper
P
