#!/bin/bash
# Run by Maven before compiling: unpacks the AARs in target/aar, puts their classes on the main class path
# (the test-scope androidx ones on the test class path), makes R with Debian's aapt from the app's and the
# AARs' resources, and tells Robolectric where the linked resources are.
set -e
cd target
res=() packages=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q "$aar" -d "$dir"
  case $aar in aar/androidx.*) out=test-classes ;; *) out=classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -x META-INF/MANIFEST.MF -d $out 2>/dev/null
  done
  if [ $out = classes ]; then
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"):
  fi
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
  --extra-packages "${packages%:}"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=pro.vpn.mobilelegend\n' \
  "$(realpath ../src/main/AndroidManifest.xml)" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
