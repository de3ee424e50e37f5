#!/bin/sh
# Called by Maven at generate-sources (after dependency:copy-dependencies put the AARs in target/aar).
# Unpacks each AAR's classes.jar onto the class path and runs Debian's aapt for R.java + resource APK.
set -eu
T=target; FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar-x
RES=""; PKGS=""
for aar in $T/aar/*.aar; do
  n=$(basename "$aar" .aar); d=$T/aar-x/$n
  rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "../../../$aar")
  case $n in androidx.test*) dest=$T/test-classes ;; *) dest=$T/classes ;; esac
  [ -f "$d/classes.jar" ] && (cd "$dest" && jar xf "../aar-x/$n/classes.jar")
  case $n in androidx.test*) continue ;; esac
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I $FW -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "${PKGS#:}"
# Self-signed TLS certificate for the test HTTPS server (trusted via javax.net.ssl.trustStore in surefire's argLine)
if [ ! -f $T/tls/truststore.p12 ]; then
  mkdir -p $T/tls; K="keytool -storetype PKCS12 -storepass changeit"
  $K -genkeypair -keystore $T/tls/server.p12 -alias server -keyalg RSA -keysize 2048 -validity 3650 \
     -dname CN=control.ticketing.example -ext san=dns:control.ticketing.example
  $K -exportcert -keystore $T/tls/server.p12 -alias server -file $T/tls/server.crt
  $K -importcert -noprompt -keystore $T/tls/truststore.p12 -alias server -file $T/tls/server.crt
fi
