#!/usr/bin/env bash
# Puts the support library's AARs on the class paths, makes R with Debian's aapt and writes the
# resource apk and test_config.properties that Robolectric reads. Run from the project root.
set -eu
shopt -s nullglob
t=target
for aar in $t/aar/*.aar $t/test-aar/*.aar; do [ -d "${aar%.aar}" ] || unzip -qo "$aar" -d "${aar%.aar}"; done
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
for jar in $t/aar/*/classes.jar $t/aar/*/libs/*.jar; do unzip -qo "$jar" -d $t/classes; done
for jar in $t/test-aar/*/classes.jar; do unzip -qo "$jar" -d $t/test-classes; done
res=() pkgs=()
for dir in $t/aar/*/; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -F $t/app.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=acreator.perelygin.a.acreator
PROPS
