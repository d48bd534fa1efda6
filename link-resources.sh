#!/usr/bin/env bash
# Links the app's res with Capacitor's and each AAR's (Debian's aapt against Debian's framework-res),
# writes R classes for the libraries, merges the assets and puts each AAR's classes on the class path.
set -euo pipefail
cd "$(dirname "$0")"
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/generated-sources/r $t/assets && mkdir -p $t/generated-sources/r $t/assets $t/classes
args=() pkgs=com.getcapacitor.android
for file in $t/aar/*.aar; do
  aar=${file%.aar}; rm -rf "$aar"; unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && (cd $t/classes && unzip -qo "../../$aar/classes.jar")
  [ -d "$aar/res" ] || continue
  # Debian's aapt rejects the <id name="x"/> shorthand
  find "$aar/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
  args+=(-S "$aar/res")
  pkgs+=":$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)"
done
cp -r $cap/assets/. $t/assets/
[ -d src/main/assets ] && cp -r src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" -M src/main/AndroidManifest.xml \
  -S src/main/res -S $cap/res "${args[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.apk
# the app keeps its own R.java, whose ids res/values/public.xml pins
rm $t/generated-sources/r/br/com/brilanor/pml/R.java
