#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has copied every AAR into
# target/aar/<scope>/. Unpacks them, puts their classes into target/classes (target/test-classes for test
# scope), compiles app + AAR resources with Debian's aapt into target/app.ap_ (read by Robolectric) and
# writes R.java for the app and for each AAR package that has resources.
set -euo pipefail
cd "$(dirname "$0")"
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f $FW ] ||
  { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null; }
res=() pkgs=()
for aar in target/aar/*/*.aar; do
  d=${aar%.aar} out=target/classes
  [[ $aar == target/aar/test/* ]] && out=target/test-classes
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# AARs are built by aapt2. Rewrite its <id name=x/> as <item type="id" name=x/>, and declare android:lStar
# (API 31, used in a styleable of androidx.core >= 1.7; the API 29 framework-res.apk lacks it) as a local attr
# with the same R field name.
sed -i -e 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' \
  -e 's|<attr name="android:lStar" */>|<attr name="android_lStar" format="float"/>|' target/aar/*/*/res/values*/*.xml
rm -rf target/generated-sources/r && mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I $FW \
  -J target/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F target/app.ap_
