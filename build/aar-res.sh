#!/bin/bash
# Called by maven-antrun in generate-sources:  aar-res.sh BASEDIR TARGETDIR FRAMEWORK_RES_APK
# 1. unzips classes.jar (+libs/*.jar), res/ and AndroidManifest.xml of every AAR in TARGET/aars
# 2. explodes the jars into TARGET/classes
# 3. strips res items that use framework attrs newer than framework-res.apk (API 29) knows
# 4. runs aapt (v1) once over app res + all AAR res -> TARGET/resources.ap_ and R.java for the app
#    package and every AAR package (--extra-packages) in TARGET/generated-sources/r
set -euo pipefail
B=$1; T=$2; FW=$3
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }
APP_PKG=$(tr '\n' ' ' < "$B/src/main/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
X=$T/aarx; GEN=$T/generated-sources/r
STRIP=${STRIP_ATTRS:-lStar}   # framework attrs newer than API 29, |-separated
rm -rf "$X" "$GEN" "$T/resources.ap_"
mkdir -p "$X" "$GEN" "$T/classes"
pkgs=(); res=()
for aar in "$T"/aars/*.aar; do
  n=$(basename "$aar" .aar); d=$X/$n
  mkdir -p "$d"
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'AndroidManifest.xml' 'res/*' -d "$d" 2>/dev/null || true   # unzip exits 11 when a pattern is absent
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/classes"; fi   # keep META-INF/*.kotlin_module: kotlinc needs them for top-level functions
  done
  pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # android:lStar (API 31) is unknown to API-29 framework-res: drop its uses
    # (<item name="android:X"> in styles/themes, <attr name="android:X"/> in declare-styleable; one per line in AARs)
    for f in $(grep -rlE "name=\"android:($STRIP)\"" "$d/res" || true); do
      sed -i -E "/<(item|attr) name=\"android:($STRIP)\"/d" "$f"; echo "stripped android:($STRIP) from $f"
    done
    # aapt v1 does not know the <id name="x"/> shorthand (aapt2 only): rewrite it as <item type="id" name="x"/>
    for f in $(grep -rl '<id ' "$d/res" || true); do
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$f"
    done
    res+=(-S "$d/res")
  fi
done
# aapt (v1) knows the framework attributes up to API 29 only: its copy of the manifest leaves out the
# newer ones the manifest uses (dataExtractionRules: API 31; foregroundServiceType values such as
# remoteMessaging: API 34). Robolectric reads the manifest itself, with them.
NEWER=${NEWER_MANIFEST_ATTRS:-dataExtractionRules|foregroundServiceType}
mkdir -p "$T/aapt"
sed -E "s/[[:space:]]android:($NEWER)=\"[^\"]*\"//" "$B/src/main/AndroidManifest.xml" > "$T/aapt/AndroidManifest.xml"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)
echo "aapt: $(( ${#res[@]} / 2 )) AAR res dirs, extra packages: $extra"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/aapt/AndroidManifest.xml" \
  -I "$FW" \
  -S "$B/src/main/res" "${res[@]}" \
  --extra-packages "$extra" \
  -J "$GEN" -F "$T/resources.ap_"
# the app's own R.java is a first-commit source (src/main/java): public.xml pins its ids, and aapt's copy is dropped
rm -f "$GEN/${APP_PKG//.//}/R.java"
echo "R classes: $(find "$GEN" -name R.java | wc -l)"
