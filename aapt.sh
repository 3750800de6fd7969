#!/usr/bin/env bash
# Run by Maven (pom.xml) in target/: unpacks the aars that copy-dependencies put in target/aar (classes
# into target/classes, res into target/aar-res), then runs Debian's aapt to make R for the app and each
# library package and the resource apk that Robolectric loads (named in test_config.properties).
# Arguments: the project directory and the framework-res.apk to build against.
set -e
base=$1 framework=$2
rm -rf gen aar-res classes/META-INF/*.kotlin_module
mkdir -p gen aar-res classes test-classes/com/android/tools
pkgs='' sdirs=''
for a in aar/*.aar; do
  d=aar-res/$(basename "$a" .aar)
  mkdir -p "$d"
  unzip -qo "$a" -d "$d" AndroidManifest.xml 'res/*' classes.jar 2>/dev/null || true
  # Keep META-INF/*.kotlin_module: without it the Kotlin compiler finds no top-level functions.
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then
    # Debian's aapt rejects the <id name="x"/> shorthand of newer aars.
    find "$d/res" -path '*values*' -name '*.xml' \
      -exec sed -i -E 's#<id name=("[^"]*") */>#<item type="id" name=\1/>#g' {} +
    sdirs="$sdirs -S $d/res"
    pkgs="$pkgs:$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -J gen -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" $sdirs -I "$framework" --extra-packages "${pkgs#:}" -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$PWD/assets
android_custom_package=com.al.parenty
android_resource_apk=$PWD/resources.ap_
PROPS
