#!/bin/sh
# unpack every aar in target/aar: classes into target/classes, res dirs and packages for aapt;
# then the stand-in servers' certificate and hosts file (target/tls)
set -e
cd target
mkdir -p classes generated-sources/r assets
S=""; P="com.ralsadex.mibc.library"
for f in aar/*.aar; do
  d=aar/$(basename $f .aar); mkdir -p $d; (cd $d && jar xf ../$(basename $f))
  [ -f $d/classes.jar ] && (cd classes && jar xf ../$d/classes.jar)
  for j in $d/libs/*.jar; do [ -f "$j" ] && (cd classes && jar xf ../$j); done
  [ -d $d/res ] && [ -n "$(ls $d/res)" ] && S="$S -S $d/res"
  pk=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -n "$pk" ] && P="$P:$pk"
done
rm -rf classes/META-INF
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S --extra-packages $P -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_
# the first commit keeps its own com.ralsalia.soundrecorder.Manifest
rm -f generated-sources/r/com/ralsalia/soundrecorder/Manifest.java
HOSTS="settings-api.example api.settings-service.example api.backend.example staging.backend.example collector-gw.backend.example statistics.backend.example"
if [ ! -f tls/ts.p12 ]; then
  mkdir -p tls; SAN=$(for h in $HOSTS; do printf 'dns:%s,' $h; done)
  keytool -genkeypair -alias s -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in -ext SAN=${SAN%,} \
    -keystore tls/ks.p12 -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias s -keystore tls/ks.p12 -storepass changeit -rfc -file tls/s.pem
  keytool -importcert -noprompt -alias s -file tls/s.pem -keystore tls/ts.p12 -storetype PKCS12 -storepass changeit
  echo "127.0.0.1 $HOSTS" > tls/hosts
fi
