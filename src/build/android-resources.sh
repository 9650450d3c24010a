#!/usr/bin/env bash
# Build step (called by pom.xml): puts each aar's classes on the classpath, compiles the app's and the
# libraries' resources with Debian's aapt2 into target/resources.ap_, writes the libraries' R classes,
# and the classpath file through which Robolectric finds the manifest and the resources.
set -euo pipefail
target=$(realpath "$1"); app=$2
work=$target/android; rm -rf "$work"; mkdir -p "$work/flat" "$work/gen" "$target/classes" "$target/test-classes"
framework=/usr/share/android-framework-res/framework-res.apk
packages=()
for aar in "$target"/aar/test/*.aar; do
  name=$(basename "$aar" .aar); dir=$work/aar/$name; mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$target/aar/main/$name.aar" ]; then out=$target/classes; else out=$target/test-classes; fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  [ -f "$target/aar/main/$name.aar" ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    grep -rl 'android:lStar' "$dir/res" | xargs -r sed -i '/android:lStar/d' || true
    aapt2 compile --dir "$dir/res" -o "$work/flat/$name.zip"
  fi
done
sed "s/\${applicationId}/$app/g" src/main/AndroidManifest.xml > "$work/AndroidManifest.xml"
aapt2 compile --dir src/main/res -o "$work/app.zip"
# R.java is the app's R class: its ids are pinned, and the R that aapt2 writes for the app is not compiled.
sed -n 's/.*static final class \([a-z]*\).*/\1/p; s/.*static int \([A-Za-z_0-9]*\) = \([0-9]*\);.*/\1 \2/p' \
  src/main/java/com/norrovel/app/R.java | awk -v app="$app" 'NF==1{t=$1} NF==2{printf "%s:%s/%s = 0x%08x\n", app, t, $1, $2}' \
  > "$work/stable-ids.txt"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$framework" --manifest "$work/AndroidManifest.xml" --auto-add-overlay --stable-ids "$work/stable-ids.txt" \
  --extra-packages "$extra" --java "$work/gen" -o "$target/resources.ap_" -A src/main/assets \
  "$work/app.zip" "$work"/flat/*.zip
rm "$work/gen/${app//.//}/R.java"
rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources"; mv "$work/gen" "$target/generated-sources/r"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$work/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$(realpath src/main/assets)
android_custom_package=$app
PROPS
