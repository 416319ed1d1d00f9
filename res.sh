#!/bin/sh
# Links the app's resources with those of every unpacked AAR; writes R for each package, and the
# stand-in server's TLS key (stubs/ serves https with it; the tests trust it).
set -e
t=target; S=""; P=""
for d in $t/aar/*/; do
  [ -d "$d/res" ] && S="$S -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && P="$P:$p"
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "${P#:}"
[ -f $t/stub-tls.jks ] || keytool -genkeypair -keystore $t/stub-tls.jks -storepass changeit -keypass changeit \
  -alias stub -keyalg RSA -dname CN=geocoder.example -ext SAN=dns:geocoder.example,ip:203.0.113.10 -validity 3650 >/dev/null 2>&1
