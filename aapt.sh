#!/usr/bin/env bash
# Unpacks the AARs' classes onto the class path, then links the app's, Capacitor's and the AARs'
# resources with Debian's aapt into target/resources.ap_ (which Robolectric reads) and writes the
# libraries' R classes. Argument: Capacitor's src/main folder.
set -euo pipefail
capacitor=$1
cd target
res=(-S ../src/main/res -S "$capacitor/res")
packages=()
for aar in aar/*/*.aar; do
  dir=aar-x/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  classes=classes && [[ $aar == aar/test/* ]] && classes=test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $classes
  done
  [ "$classes" = classes ] && [ -d "$dir/res" ] || continue
  sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' "$dir"/res/values/*.xml
  res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
rm -rf assets && mkdir -p assets generated-sources/r && cp -r "$capacitor"/assets/. ../src/main/assets/. assets
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" -A assets \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F resources.ap_
