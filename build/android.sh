#!/bin/sh
# Sources minus $1 (pom's src.excludes), AAR classes and res, aapt, Robolectric's test_config.
set -e
cd "$(dirname "$0")/.."
T=target FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/src-main $T/src-test $T/aar $T/android $T/generated-sources $T/classes $T/test-classes $T/kapt*
mkdir -p $T/src-main $T/src-test $T/android $T/generated-sources/r $T/generated-test-resources/com/android/tools
cp -r src/main/java/. $T/src-main/
[ ! -d src/test/java ] || cp -r src/test/java/. $T/src-test/
for f in $1; do rm $T/src-main/$f 2>/dev/null || rm $T/src-test/$f 2>/dev/null || echo "src.excludes: no $f"; done
S= P= n=0
: > $T/android/test-components
for s in main:classes test:test-classes; do
  for a in $T/aars/${s%:*}/*.aar; do
    [ -f "$a" ] || continue
    n=$((n+1)) x=$T/aar/$n
    mkdir -p $x && unzip -qo "$a" -d $x
    [ ! -f $x/classes.jar ] || unzip -qo $x/classes.jar -d $T/${s#*:}
    [ ${s%:*} = main ] || awk '/<application/{f=!/\/>/;next}/<\/application>/{f=0}f' $x/AndroidManifest.xml >> $T/android/test-components
    [ -n "$(ls $x/res 2>/dev/null)" ] || continue
    S="$S -S $x/res" P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml | head -1)"
  done
done
aapt dump resources $FW | sed -n 's/.* android:attr\/\([A-Za-z_]*\):.*/\1/p' | sort -u > $T/android/fw-attrs
for d in $S; do [ $d = -S ] || find $d -name '*.xml'; done > $T/android/xml
xargs sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' < $T/android/xml
xargs grep -ohE '(android:[A-Za-z_]+=|"android:[A-Za-z_]+")' < $T/android/xml | sed 's/"//g;s/=//;s/android://' | sort -u | comm -23 - $T/android/fw-attrs |
while read a; do
  xargs sed -i -E "s/ *android:$a=\"[^\"]*\"//g;s/<attr name=\"android:$a\" *\/>//g;s/<item name=\"android:$a\">[^<]*<\/item>//g" < $T/android/xml
done
M=$T/android/AndroidManifest.xml
awk -v c=$T/android/test-components '/<\/application>/{while((getline l<c)>0)print l}1' src/main/AndroidManifest.xml > $M
aapt package -f -m --auto-add-overlay -M $M -S src/main/res $S -I $FW \
  -J $T/generated-sources/r --extra-packages ${P#:} -F $T/android/resources.ap_
rm $T/generated-sources/r/com/brivarex/player/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.brivarex.player\n' \
  "$PWD/$M" "$PWD/$T/android/resources.ap_" > $T/generated-test-resources/com/android/tools/test_config.properties
