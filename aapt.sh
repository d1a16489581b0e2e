#!/usr/bin/env bash
# Unpacks each .aar's classes.jar into target/classes (test-only ones into target/test-classes) and makes R and the resource package with Debian's aapt.
set -eu
cd "$(dirname "$0")"
rm -rf target/aar-res target/generated-sources/r
mkdir -p target/classes target/test-classes target/aar-res target/generated-sources/r
res=() packages=()
for aar in target/aar/*.aar; do
  dir=target/aar-res/$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in target/aar-test/*.aar; do # test-only libraries: classes alone
  dir=target/aar-res/$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar -d "$dir" && unzip -qo "$dir/classes.jar" -d target/test-classes
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J target/generated-sources/r -F target/speedtest.ap_
