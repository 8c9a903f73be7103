#!/bin/sh
# Build step run by Maven (generate-sources): unpacks the AARs in target/aars, makes R with
# Debian's aapt from the app's and the AARs' resources, and writes the stub server's hosts file
# and TLS key (target/hosts, target/stub-server.p12) that the tests and the start command use.
set -e
T=target
rm -rf "$T/aar" "$T/aar-test" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r"
S=""
P=""
for a in "$T"/aars/*.aar; do
  n=$(basename "$a" .aar)
  mkdir -p "$T/aar/$n"
  (cd "$T/aar/$n" && jar xf "../../../$a")
  if [ -d "$T/aar/$n/res" ] && [ -n "$(ls -A "$T/aar/$n/res")" ]; then
    S="$S -S $T/aar/$n/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar/$n/AndroidManifest.xml" | head -1)
    P="$P${P:+:}$p"
  fi
done
# Robolectric's own AARs (androidx.test) give their classes to the test class path (surefire's
# additionalClasspathElements: in target/test-classes surefire would scan them for tests).
rm -rf "$T/test-aar-classes"
mkdir -p "$T/test-aar-classes"
for a in "$T"/test-aars/*.aar; do
  n=$(basename "$a" .aar)
  mkdir -p "$T/aar-test/$n"
  (cd "$T/aar-test/$n" && jar xf "../../../$a" classes.jar)
  (cd "$T/test-aar-classes" && jar xf "../aar-test/$n/classes.jar")
done
A=""
[ -d src/main/assets ] && A="-A src/main/assets"
aapt package -f -m --auto-add-overlay --extra-packages "$P" -M src/main/AndroidManifest.xml \
  -S src/main/res $S $A -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
echo "127.0.0.1 localhost app.example service.example backend.example content.example server.example pregnancy-app.example api.example medical-app.example" > "$T/hosts"
if [ ! -f "$T/stub-server.p12" ]; then
  keytool -genkeypair -keystore "$T/stub-server.p12" -storetype PKCS12 -storepass stubserver \
    -keypass stubserver -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=app.example \
    -ext SAN=dns:app.example,dns:backend.example,dns:localhost >/dev/null 2>&1
fi
