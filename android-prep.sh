#!/usr/bin/env bash
# Unpacks the AARs' classes into target/classes, links the resources with aapt (R.java for the app
# and its libraries) and writes Robolectric's test_config.properties. Maven runs it at generate-sources.
set -euo pipefail
cd "$(dirname "$0")"
T=target
command -v aapt >/dev/null || { echo "android-prep: aapt is missing (apt-get install -y aapt)" >&2; exit 1; }
FW=/usr/share/android-framework-res/framework-res.apk
[ -f "$FW" ] || { echo "android-prep: $FW is missing (apt-get install -y android-framework-res)" >&2; exit 1; }
trap 'rm -rf "$T/aars"' EXIT
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt" "$T/aar-res"
res=(); pkgs=""
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir="$T/aar-res/$name"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"; done
  if [ -d "$dir/res" ]; then
    for f in "$dir"/res/values*/*.xml; do [ -f "$f" ] && sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' "$f"; done
    res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      [ -n "$p" ] && pkgs="$pkgs:$p"
    fi
  fi
done
app=com.welrovan.smart.android
aapt package -f --auto-add-overlay -m -J "$T/generated-sources/aapt" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets -I "$FW" \
  --extra-packages "${pkgs#:}:$app.theme:$app.news:$app.weather:$app.snakegame" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$app
PROPS
