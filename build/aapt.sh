#!/usr/bin/env bash
# Makes the R classes and the resource apk with Debian's aapt, and puts each aar's classes.jar
# where javac, kotlinc and Robolectric find it. Called by the pom: aapt.sh TARGET_DIR FRAMEWORK_APK
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
packages=com.beldavia.app.cfmmckh:com.beldavia.app.sjkh:com.beldavia.common:com.beldavia.picture:com.beldavia.video

unpacked=$target/aar/unpacked
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"

libres=()
for aar in "$target"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "$unpacked/$name"
  unzip -q -o "$aar" -d "$unpacked/$name"
  if [ -f "$target/aar/runtime/$name.aar" ]; then
    classes=$target/classes
    if [ -d "$unpacked/$name/res" ]; then
      # Debian's aapt takes <item type="id"> where libraries write <id>.
      find "$unpacked/$name/res" -name '*.xml' -path '*values*' \
        -exec sed -i -E 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' {} +
      libres+=(-S "$unpacked/$name/res")
      packages+=:$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$unpacked/$name/AndroidManifest.xml" | head -1)
    fi
  else
    classes=$target/test-classes
  fi
  if [ -f "$unpacked/$name/classes.jar" ]; then
    unzip -q -o "$unpacked/$name/classes.jar" -d "$classes" -x 'META-INF/*'
  fi
done

assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" \
  -I "$framework" \
  -S "$root/src/main/res" "${libres[@]}" "${assets[@]}" \
  --extra-packages "$packages" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.cymevex.qhkh
EOF
