#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars, puts their classes on the class path, links
# the app's resources with Debian's aapt against Android 10's framework-res.apk, compiles the R
# classes of the AAR packages and writes the test_config.properties that Robolectric reads. It also
# makes the stand-ins' certificate, key store and update APKs (see README.md).
set -euo pipefail
T=target
rm -rf "$T/aar" "$T/aapt"
mkdir -p "$T/aar" "$T/aapt" "$T/classes" "$T/test-classes/com/android/tools" "$T/stubs"
res=()
packages=()
for aar in "$T"/aars/main/*.aar "$T"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  out="$T/classes"
  case "$aar" in */test/*) [ -f "$T/aars/main/$name.aar" ] && continue; out="$T/test-classes";; esac
  dir="$T/aar/$name"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$out"
  done
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 with the Android 10 framework knows neither android:lStar nor the <id name=""/> form.
    find "$dir/res" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"/d' \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -A src/main/assets -J "$T/aapt" -F "$T/resources.ap_"
find "$T/aapt" -path '*/androidx/*' -name R.java > "$T/aapt/sources"
javac -nowarn -d "$T/classes" @"$T/aapt/sources"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=app.rio.player
PROPS
# The stand-ins serve the code's fixed HTTPS hosts; the JVM trusts this key store and resolves the
# names through stubs/hosts.
cp stubs/hosts "$T/stubs/hosts"
if [ ! -f "$T/stubs/keys.p12" ]; then
  keytool -genkeypair -keystore "$T/stubs/keys.p12" -storetype PKCS12 -storepass stubpass \
    -keypass stubpass -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=portal.example -ext SAN=dns:portal.example,dns:rio-beheer.example,dns:localhost >/dev/null 2>&1
fi
# The update host's releases: RIO 0.3.4 (installed) and 0.3.5, signed with the stand-in's key.
for release in 7:0.3.4 8:0.3.5; do
  apk="$T/stubs/rio-${release#*:}.apk"
  aapt package -f -M stubs/update/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    --version-code "${release%%:*}" --version-name "${release#*:}" -F "$apk"
  jarsigner -keystore "$T/stubs/keys.p12" -storepass stubpass "$apk" stub >/dev/null
done
