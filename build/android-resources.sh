#!/usr/bin/env bash
# Does what the Android build tools would: zips the bundled site into the assets, links the app's
# resources with those of its AARs by aapt2 into target/resources.apk (R classes into
# target/generated-sources/r), puts the AARs' classes on the class path (target/classes) and tells
# Robolectric where the linked resources are.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar" "$t/res-flat" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/res-flat" "$t/assets" "$t/generated-sources/r" "$t/classes" \
  "$t/test-classes/com/android/tools"

(cd src/main/site && jar cfM "$t/assets/website.zip" .)

libs=() packages=()
for aar in "$t"/aars/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d "$t/classes"; fi
  done
  if [ -d "$dir/res" ]; then
    aapt2 compile --dir "$dir/res" -o "$t/res-flat/$(basename "$dir").zip"
    libs+=(-R "$t/res-flat/$(basename "$dir").zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

aapt2 compile --dir src/main/res -o "$t/res-flat/app.zip"
aapt2 link -o "$t/resources.apk" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --java "$t/generated-sources/r" -A "$t/assets" \
  --auto-add-overlay --no-version-vectors --warn-manifest-validation --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  "${libs[@]}" -R "$t/res-flat/app.zip"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ch.tortanix.infoapp
PROPS
