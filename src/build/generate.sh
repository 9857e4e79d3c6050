#!/usr/bin/env bash
# Run by maven-antrun in generate-sources: unpacks the AARs that Maven copied to target/aar
# (classes.jar into target/classes, res/ to aapt), generates R with aapt, builds the libzonedrm
# stand-in (stubs/zonedrm) and points Robolectric at the binary resources.
set -euo pipefail
base=$1 framework=$2 javahome=$3
t=$base/target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools" "$t/native" "$t/aar-x"
res=() pkgs=kr.ixtevio.lib.zoneplayer
for aar in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'; fi
  fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  fi
done
aapt package -f -m -J "$t/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" --auto-add-overlay --extra-packages "$pkgs" \
  -I "$framework" -F "$t/resources.ap_"
if [ -d "$base/stubs/zonedrm" ]; then
  gcc -shared -fPIC -O2 -I"$javahome/include" -I"$javahome/include/linux" \
    -o "$t/native/libzonedrm.so" "$base"/stubs/zonedrm/*.c
fi
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
PROPS
