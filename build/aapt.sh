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
    unzip -q -o "$unpacked/$name/classes.jar" -d "$classes" -x 'META-INF/MANIFEST.MF'
  fi
done

# The stand-in servers' TLS key, for the hosts in stubs/hosts; tests trust it (pom's argLine).
if [ ! -f "$target/stub-tls.p12" ]; then
  keytool -genkeypair -keystore "$target/stub-tls.p12" -storetype PKCS12 -storepass changeit \
    -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
    -ext "SAN=$(awk '!/^#/ && NF>1 {for (i=2;i<=NF;i++) printf "%sdns:%s", (n++?",":""), $i}' "$root/stubs/hosts"),ip:127.0.0.1" >/dev/null
  keytool -exportcert -keystore "$target/stub-tls.p12" -storepass changeit -alias stub -file "$target/stub-tls.crt" >/dev/null
  keytool -importcert -noprompt -keystore "$target/stub-trust.p12" -storetype PKCS12 -storepass changeit \
    -alias stub -file "$target/stub-tls.crt" >/dev/null
fi
# GmHttps trusts the asset gm-ssl.cer: here the stand-in servers' certificate.
mkdir -p "$target/stub-assets"
cp "$target/stub-tls.crt" "$target/stub-assets/gm-ssl.cer"

assets=(-A "$target/stub-assets")
[ -d "$root/src/main/assets" ] && assets+=(-A "$root/src/main/assets")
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
