#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to <target>/aar-files: their classes go into <target>/classes,
# their res/ into aapt, which makes the R classes and the resource package that Robolectric reads.
# Usage: build/resources.sh <target> <framework-res.apk>
set -euo pipefail
T=$1
FRAMEWORK=$2
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/generated-test-resources/com/android/tools"
resdirs=()
packages=()
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  mkdir -p "$T/aar/$n"
  unzip -qo "$f" -d "$T/aar/$n"
  if [ -f "$T/aar/$n/classes.jar" ]; then unzip -qo "$T/aar/$n/classes.jar" -x 'META-INF/*' -d "$T/classes"; fi
  for j in "$T/aar/$n"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/*' -d "$T/classes"; fi
  done
  if [ -d "$T/aar/$n/res" ]; then resdirs+=(-S "$T/aar/$n/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar/$n/AndroidManifest.xml" | head -1)")
done
# Each package whose R the sources use gets one from the same resources.
for m in friendlist im kisses like_me media my_guests packages payments services users users_connections \
         users_payments videochat virtual_gifts; do
  packages+=("pl.velvotro.datingpro.modules.$m")
done
packages+=(pl.velvotro pl.velvotro.application pl.velvotro.datingpro.application)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${resdirs[@]}" \
  --auto-add-overlay --extra-packages "$extra" -I "$FRAMEWORK" -F "$T/app.ap_"
# The sources hold their own Manifest class for this package.
rm -f "$T/generated-sources/r/pl/velvotro/datingpro/application/Manifest.java"
cat > "$T/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/app.ap_
android_custom_package=pl.velvotro.datingpro
PROPS
