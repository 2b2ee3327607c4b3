#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs
# to target/aars/{main,test}. Puts AAR classes on the class path (target/classes, or
# target/test-classes for test-scope AARs), runs aapt v1 over app + AAR resources (R.java for
# every package, resource APK), writes Robolectric's test_config.properties, and builds
# stubs/decode/NAME.c (the native decoder's stand-in) into target/jni/libNAME.so.
# usage: android-build.sh <target-dir> <app-package> <java.home>
set -euo pipefail
mkdir -p "$1"; T=$(cd "$1" && pwd); APP_PKG=$2; JH=$3; BASE=$(pwd)
FW=/usr/share/android-framework-res/framework-res.apk
X="$T/aars/x"; rm -rf "$X" "$T/generated-sources/r"
mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

# extract_aar <aar> <classes-dest>: unpacks the AAR, then its classes.jar and libs/*.jar
extract_aar() {
  local d="$X/$(basename "$1" .aar)"
  mkdir -p "$d" && (cd "$d" && jar xf "$1")
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$2" && jar xf "$j"); fi
  done
  rm -f "$2/META-INF/MANIFEST.MF"
  echo "$d"
}

RES=(-S "$BASE/src/main/res"); PKGS=(com.talnovia.android.scanner.library)
for aar in "$T"/aars/main/*.aar; do
  d=$(extract_aar "$aar" "$T/classes")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 does not know the <id> tag of newer AARs: rewrite it as <item type="id">
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id ([^>]*)/>#<item type="id" \1/>#g' {} +
    RES+=(-S "$d/res")
  fi
  pkg=$(grep -o '[[:space:]]package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ]; then PKGS+=("$pkg"); fi
done
for aar in "$T"/aars/test/*.aar; do
  if [ -f "$aar" ]; then extract_aar "$aar" "$T/test-classes" > /dev/null; fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
ASSETS=(); if [ -d "$BASE/src/main/assets" ]; then ASSETS=(-A "$BASE/src/main/assets"); fi

aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES[@]}" "${ASSETS[@]}" \
  -I "$FW" -J "$T/generated-sources/r" --extra-packages "$EXTRA" \
  -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$BASE/src/main/assets
android_custom_package=$APP_PKG
PROPS

if compgen -G "$BASE/stubs/decode/*.c" > /dev/null; then
  mkdir -p "$T/jni"
  for c in "$BASE"/stubs/decode/*.c; do
    gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" \
      -o "$T/jni/lib$(basename "$c" .c).so" "$c"
  done
fi
