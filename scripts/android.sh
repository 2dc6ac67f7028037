#!/usr/bin/env bash
# What Android's Gradle plugin does for an app, done here with Debian's aapt: unpacks the AARs that
# Maven copied to target/aar, links every resource into one table (target/app.ap_) and writes an R
# class for each library package. The committed R classes of the app stay the ones compiled.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar/x" "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/assets"
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$t"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/x/$name
  unzip -q "$aar" -d "$dir"
  if [ -e "$t/aar/main/$name.aar" ]; then out=$t/classes; else out=$t/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  [ "$out" = "$t/classes" ] || continue
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages+=":$package"
  if [ -d "$dir/res" ]; then
    # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res+=(-S "$dir/res")
  fi
done
cp -r src/main/assets/. "$cap/assets/." "$t/assets/"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" -A "$t/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$t/app.ap_" -J "$t/generated-sources/r" --extra-packages "$packages"
rm "$t/generated-sources/r/io/soltavio/kumu/R.java" "$t/generated-sources/r/androidx/coordinatorlayout/R.java"
# Where Robolectric finds the app's manifest and resources.
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=io.soltavio.kumu
END
