#!/usr/bin/env bash
# Puts the classes of the AARs that Maven fetched on the class path and links the Android
# resources with aapt into target/resources.ap_, which Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf $target/aar $target/generated-sources/r
mkdir -p $target/aar $target/classes $target/test-classes/com/android/tools $target/generated-sources/r
resources=(-S src/main/res -S $capacitor/res)
packages=com.getcapacitor.android
for aar in $(tr ':' ' ' < $target/aars.txt); do
  dir=$target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  classes=$target/classes
  case $aar in */androidx/test/*) classes=$target/test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $classes
  done
  if [ -d "$dir/res" ]; then
    # aapt reads only the older form of an id declaration.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    resources+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
  -A $capacitor/assets -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages $packages -J $target/generated-sources/r -F $target/resources.ap_
# The app's own R.java is committed with its fixed ids.
rm $target/generated-sources/r/ir/obmenix/app/R.java
cat > $target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=ir.obmenix.app
PROPERTIES
