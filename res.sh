#!/bin/sh
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r
RES=""; PKGS=""
# Caldroid is built on the old support library: it is rewritten to androidx before it is unpacked.
for a in $T/aar/*.aar; do d=${a%.aar}; if [ ! -d $d ] || [ $a -nt $d ]; then rm -rf $d
    [ $a != $T/aar/caldroid.aar ] || java -cp "$T/jetifier/*" Jetify.java $a; unzip -qo $a -d $d; fi
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo ../../$d/classes.jar)
  if [ -d $d/res ]; then RES="$RES -S $d/res"; p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); PKGS="$PKGS:$p"; fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res $RES \
  --extra-packages "${PKGS#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$T/resources.ap_
android_custom_package=com.zennolix.memotto
P
