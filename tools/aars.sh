#!/usr/bin/env bash
# Unpacks the AARs copied into target/aar: classes into target/classes, res folders and
# packages for aapt, then makes R and resources.ap_ with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=() pkgs=()
for a in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$a" .aar)"
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*'; done
  case "$(basename "$a")" in constraintlayout-*) continue ;; esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    rm -f "$d"/res/layout*/material_timepicker*.xml "$d"/res/layout*/material_clock*.xml \
      "$d"/res/layout*/material_radial_view_group.xml "$d"/res/layout*/material_textinput_timepicker.xml \
      "$d"/res/layout*/material_time_*.xml
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.gallalio.android.WebCamPro
P
