#!/usr/bin/env bash
# 1. Extracts the AARs that maven-dependency-plugin copied to <build>/aar/{main,test}-aars
#    into <build>/aar/{main,test}/<file name>/ (classes.jar, libs/, and for main also
#    res/, AndroidManifest.xml, R.txt). The pom then unzips the classes into
#    target/classes and target/test-classes.
# 2. Packages the app's manifest, resources and assets with Debian's aapt (aapt v1) into
#    <build>/app.ap_ (the resource APK Robolectric loads), and generates the R classes
#    the AndroidX libraries read at run time (androidx.core.R, androidx.compose.ui.R, ...).
#
# Usage: aar-aapt.sh <project basedir> <build directory> <java home>
# Needs: apt-get install -y aapt android-framework-res
# Output: <build>/app.ap_ and <build>/generated-sources/aapt/**/R.java (libraries only;
#         the app's own R.java is committed in src/main/java and is checked here).
set -euo pipefail

BASEDIR=$1
BUILD=$2
JAR=$3/bin/jar
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets
APP_R=$BASEDIR/src/main/java/com/belmedor/app/R.java
OUT_APK=$BUILD/app.ap_
GEN=$BUILD/generated-sources/aapt
TMP=$BUILD/aapt-tmp

command -v "$AAPT" >/dev/null || { echo "aar-aapt: '$AAPT' not found (apt-get install -y aapt)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "aar-aapt: $FRAMEWORK_RES missing (apt-get install -y android-framework-res)" >&2; exit 1; }

manifest_package() { grep -o 'package="[^"]*"' "$1" | head -1 | cut -d'"' -f2; }

rm -rf "$TMP"

# 1. AAR extraction ('jar' from the JDK reads any zip, whatever its extension).
extract() { # <aar dir> <out dir> <entries...>
  local src=$1 out=$2; shift 2
  rm -rf "$out"; mkdir -p "$out"
  [ -d "$src" ] || return 0
  for aar in "$src"/*.aar; do
    [ -e "$aar" ] || continue
    # test-aars also receives the main AARs: keep only the test-only ones there
    [ "$src" != "$BUILD/aar/main-aars" ] && [ -e "$BUILD/aar/main-aars/$(basename "$aar")" ] && continue
    local dir=$out/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && "$JAR" xf "$aar" "$@")
  done
}
extract "$BUILD/aar/main-aars" "$BUILD/aar/main" classes.jar libs AndroidManifest.xml R.txt res
extract "$BUILD/aar/test-aars" "$BUILD/aar/test" classes.jar libs

# 2. Make the AAR resources digestible for aapt v1 linked against Debian's framework-res.apk
#    (Android 10, API 29):
#  - aapt v1 does not know the aapt2 shorthand <id name="x"/> that AGP writes into AARs;
#  - a <declare-styleable> entry <attr name="android:X"/> whose X is newer than API 29
#    (androidx.core's ColorStateListItem uses android:lStar, API 31) becomes a local attr
#    "android_X", so that the field R.styleable.<Styleable>_android_X the library reads
#    still exists (it then no longer reads the framework attribute, only matters on old APIs).
mkdir -p "$TMP"
"$AAPT" dump resources "$FRAMEWORK_RES" 2>/dev/null |
  sed -n 's#.*spec resource 0x0101[0-9a-f]* android:attr/\([A-Za-z0-9_]*\):.*#\1#p' | sort -u > "$TMP/framework-attrs.txt"
values_xml() { find "$BUILD/aar/main" -path '*/res/values*' -name '*.xml' -print0; }
values_xml | xargs -0 -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
values_xml | xargs -0 -r grep -hoE '<attr name="android:[A-Za-z0-9_]+"[[:space:]]*/>' |
  sed -E 's/.*android:([A-Za-z0-9_]+)".*/\1/' | sort -u | comm -23 - "$TMP/framework-attrs.txt" > "$TMP/missing-attrs.txt"
while read -r attr; do
  echo "aar-aapt: android:$attr is not in $FRAMEWORK_RES, declared locally as android_$attr"
  values_xml | xargs -0 -r sed -i -E "s#<attr name=\"android:$attr\"[[:space:]]*/>#<attr name=\"android_$attr\" format=\"float|integer|boolean|color|dimension|fraction|string|reference\"/>#g"
done < "$TMP/missing-attrs.txt"

# 3. aapt
APP_PKG=$(manifest_package "$MANIFEST")
rm -rf "$GEN"
mkdir -p "$GEN"

# -S order = priority: the app first, then every AAR that has resources.
res_args=(-S "$APP_RES")
pkgs=()
for d in "$BUILD"/aar/main/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    pkgs+=("$(manifest_package "$d/AndroidManifest.xml")")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)

asset_args=()
[ -d "$APP_ASSETS" ] && asset_args=(-A "$APP_ASSETS")

"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" "${res_args[@]}" "${asset_args[@]}" \
  -F "$OUT_APK" -J "$TMP" --extra-packages "$extra"

# Keep the libraries' R classes; drop the app's (it is committed) after checking its ids.
app_dir=${APP_PKG//.//}
ids() { # prints class.field=value (decimal) for every int field of an R.java
  awk '/static final class/ { for (i = 1; i <= NF; i++) if ($i == "class") c = $(i + 1); sub(/[{].*/, "", c) }
       /static (final )?int [A-Za-z0-9_]+ *= *(0x)?[0-9a-fA-F]+;/ { l = $0; sub(/.*int /, "", l); gsub(/[ ;]/, "", l); split(l, kv, "="); print c "." kv[1], kv[2] }' "$1" |
    while read -r k v; do echo "$k=$((v))"; done | sort
}
# The committed R.java also names resources the project does not ship: each one that is shipped
# must have R.java's id.
if [ -f "$APP_R" ]; then
  gen=$(ids "$TMP/$app_dir/R.java")
  wrong=$(ids "$APP_R" | while IFS== read -r k v; do
    g=$(grep -m1 "^$k=" <<<"$gen") && [ "$g" != "$k=$v" ] && echo "$k=$v, packaged as ${g#*=}"; done || true)
  if [ -n "$wrong" ]; then
    echo "aar-aapt: committed $APP_R disagrees with the packaged resources:" >&2
    echo "$wrong" >&2
    exit 1
  fi
fi
rm -f "$TMP/$app_dir/R.java"
(cd "$TMP" && find . -name R.java -print0 | xargs -0 -I{} sh -c 'mkdir -p "$0/$(dirname "{}")" && mv "{}" "$0/{}"' "$GEN")
echo "aar-aapt: $OUT_APK, R classes for: ${extra//:/ }"
