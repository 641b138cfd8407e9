#!/usr/bin/env bash
# Android build step, run by Maven in generate-sources:
# unpacks the AARs that Maven copied to target/aars, puts their classes on the class path
# (target/classes, or target/test-classes for test AARs) and links the app's and the
# libraries' resources with Debian's aapt, which writes R for the app and each library package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res_args=()
pkgs=()
for kind in main test; do
  dest="$T/classes"
  [ "$kind" = test ] && dest="$T/test-classes"
  for a in "$T/aars/$kind"/*.aar; do
    [ -f "$a" ] || continue
    d="$T/aar/$(basename "$a" .aar)"
    mkdir -p "$d"
    unzip -qo "$a" -d "$d"
    # constraintlayout 2.x declares android:alpha and android:translationX/Y/Z with a format in its
    # MotionLayout styleables; Debian's aapt takes that as a second definition of a framework
    # attribute and stops. The format adds nothing to a framework attribute, so it is dropped.
    if [ "$(basename "$d")" = constraintlayout ] && [ -f "$d/res/values/values.xml" ]; then
      sed -i 's#<attr format="[^"]*" name="android:\([^"]*\)"/>#<attr name="android:\1"/>#g' "$d/res/values/values.xml"
    fi
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest"
    # a stand-in under stubs/ takes the place of the library's class of the same name
    if [ -f "$d/classes.jar" ]; then
      unzip -Z1 "$d/classes.jar" | while read -r c; do
        if [ -f "stubs/${c%.class}.java" ]; then rm -f "$dest/$c"; fi
      done
    fi
    for j in "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$dest"
    done
    if [ "$kind" = main ] && [ -d "$d/res" ]; then
      res_args+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
rm -rf "$T/assets"
mkdir -p "$T/assets"
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
python3 build/guide-data.py
assets=(-A "$T/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I "$FW" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.runawaytrips.guides.alicante
PROPS
