#!/bin/bash
# Packages the app's manifest, res/ and assets, with the resources of the androidx AARs, into
# target/android/resources.ap_ for Robolectric, and compiles an R class for each AAR's package
# (the libraries read their own R at run time). The app's R stays src/main/java/.../R.java.
# usage: android-res.sh <project dir> <build dir>
set -euo pipefail
base="$1"; out="$2"
fw=/usr/share/android-framework-res/framework-res.apk
work="$out/android"; rm -rf "$work/aar" "$work/gen" "$work/src" "$work/r-classes"; mkdir -p "$work/aar" "$work/gen" "$work/r-classes"
args=(); pkgs=()
for aar in "$out"/aar-files/*.aar; do
  n=$(basename "$aar" .aar); d="$work/aar/$n"; mkdir -p "$d"
  unzip -o -q "$aar" 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$d/res" ]; then
    # aapt (v1) reads <item type="id"> rather than <id>, and this framework-res lacks android:lStar.
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    args+=(-S "$d/res")
  fi
done
aapt package -f --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  -A "$base/src/main/assets" -I "$fw" -F "$work/resources.ap_" -J "$work/gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# aapt writes one R.java; each AAR package gets a copy of it.
for pkg in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  dir="$work/src/${pkg//.//}"; mkdir -p "$dir"
  sed "s/^package .*;/package $pkg;/" "$work/gen/R.java" > "$dir/R.java"
done
javac -nowarn -d "$work/r-classes" $(find "$work/src" -name R.java)
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$work/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.garromex.app
PROPS
