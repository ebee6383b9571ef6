#!/bin/bash
# Packs the app's and the AndroidX libraries' resources with Debian's aapt into target/app.ap_,
# writes R for the app and each library package and compiles it, with the libraries' classes, into
# target/classes, and points Robolectric at the package. Maven runs it before compiling.
set -e
cd target
rm -rf aar-x r
mkdir -p aar-x r classes/com/android/tools
res= packages=
for aar in aar/*.aar; do
  dir=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d classes
  [ ! -d "$dir/res" ] || res="$res -S $dir/res"
  packages="$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)"
done
sed -i 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|' aar-x/*/res/values/values.xml
manifest=$(realpath ../src/main/AndroidManifest.xml)
aapt package -f -m --auto-add-overlay -M "$manifest" -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -F app.ap_ -J r --extra-packages "${packages#:}"
javac -nowarn -d classes $(find r -name '*.java')
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.mitetor.android\n' \
  "$PWD/app.ap_" "$manifest" > classes/com/android/tools/test_config.properties
