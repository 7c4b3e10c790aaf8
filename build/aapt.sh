#!/usr/bin/env bash
# Resource step of the build (run by Maven in generate-sources, from the project root).
# - puts each unpacked AAR's classes.jar on the class path (into target/classes),
# - compiles src/main/res with the AARs' res/ folders with Debian's aapt v1, writing the R classes
#   (the app's, the SDK's com.solmeno.id3 and each library's but recyclerview's and cardview's,
#   which are committed) and the resource package that Robolectric loads,
# - writes test_config.properties, which points Robolectric at that package and the manifest.
set -euo pipefail
FW=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=() pkgs=(com.solmeno.id3)
for a in $T/aar/*.aar; do
  d=${a%.aar}
  [ -d $d ] || unzip -qo $a -d $d
  if [ -f $d/classes.jar ] && [ ! -f $d/.unzipped ]; then
    unzip -qo $d/classes.jar -d $T/classes -x 'META-INF/*'
    for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*'; done
    touch $d/.unzipped
  fi
  [ -d $d/res ] || continue
  # aapt v1 rejects <id name="..."/> (savedstate, lifecycle-runtime, lifecycle-viewmodel)
  find $d/res -path "*/values*/*.xml" -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S $d/res)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  case $pkg in androidx.recyclerview|androidx.cardview|"") ;; *) pkgs+=($pkg) ;; esac
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$FW" \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=pl.solrora.ysh2
P
