#!/usr/bin/env bash
# Unpacks the AAR libraries onto the class path and makes R and the resource apk with aapt,
# the way the Android build does for a device. Argument: Maven's target folder.
set -euo pipefail
shopt -s nullglob
target=$(cd "$1" && pwd)
root=$(pwd)
unpack() { # aar folder, class folder
  for aar in "$1"/*.aar; do
    dir="$target/aar-x/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    mkdir -p "$2"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # 11: the jar holds nothing but META-INF
      unzip -qq -o "$jar" -x 'META-INF/*' -d "$2" 2>/dev/null || [ $? -eq 11 ]
    done
  done
}
unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"
res=()
# the support libraries' resources; their androidx twins redefine the same attributes
for aar in "$target"/aar/com.android.support.*.aar; do
  d="$target/aar-x/$(basename "$aar" .aar)/res"
  [ -d "$d" ] && [ -n "$(ls -A "$d")" ] && res+=(-S "$d")
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.design:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:android.support.v7.cardview:android.support.mediacompat \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/app-resources.apk"
# Robolectric reads the target SDK from the manifest file, not from the apk
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$target/app-resources.apk" "$root/src/main/AndroidManifest.xml" \
  > "$target/test-classes/com/android/tools/test_config.properties"
