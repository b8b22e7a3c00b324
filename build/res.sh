#!/bin/bash
# Maven's generate-sources step: unpacks the AARs' classes into target/classes, compiles the app's,
# Capacitor's and the AARs' resources with Debian's aapt (R for every library package into
# target/gen, resources into target/app.apk) and tells Robolectric where they are.
set -e
cd target
C=../node_modules/@capacitor/android/capacitor/src/main
S="-S ../src/main/res -S $C/res"
P=com.getcapacitor.android
mkdir -p gen classes/com/android/tools
for a in aar/*.aar; do
  d=${a%.aar}
  mkdir -p $d
  (cd $d && jar xf ../${a#aar/})
  [ ! -f $d/classes.jar ] || (cd classes && jar xf ../$d/classes.jar)
  [ ! -f $d/res/values/values.xml ] || { S="$S -S $d/res"; sed -i 's/<id name=/<item type="id" name=/' $d/res/values/values.xml; }
  P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml $S -A $C/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J gen \
  --custom-package com.getcapacitor.android --extra-packages $P -F app.apk
cat > classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_resource_apk=$PWD/app.apk
android_merged_assets=$PWD/$C/assets
END
