#!/usr/bin/env bash
# For the update server stand-in (stubs/СерверОбновлений.kt) and the tests of the updater, in
# target/updates: its TLS key for updates.example and a trust store with its certificate, a hosts
# file naming it at 127.0.0.1 (the test JVM reads both), the app's signing key ("app", also the
# installed app's signature under Robolectric) and another signer's, and APKs signed with them.
set -euo pipefail
cd "$(dirname "$0")/.."
U=$(pwd)/target/updates
P=diskidiski
AAPT2=/usr/lib/android-sdk/build-tools/debian/aapt2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$U"
printf '127.0.0.1 localhost updates.example %s\n' "$(hostname)" > "$U/hosts"
[ -f "$U/good.apk" ] && exit 0

keytool -genkeypair -alias tls -keyalg EC -groupname secp256r1 -dname CN=updates.example -ext SAN=dns:updates.example \
    -validity 3650 -storetype PKCS12 -keystore "$U/server.p12" -storepass $P -keypass $P 2>/dev/null
keytool -exportcert -alias tls -keystore "$U/server.p12" -storepass $P -file "$U/server.crt" 2>/dev/null
keytool -importcert -noprompt -alias tls -file "$U/server.crt" -storetype PKCS12 -keystore "$U/trust.p12" -storepass $P 2>/dev/null
for signer in app other; do
    keytool -genkeypair -alias $signer -keyalg RSA -keysize 2048 -dname "CN=$signer" -validity 3650 \
        -storetype PKCS12 -keystore "$U/$signer.p12" -storepass $P -keypass $P 2>/dev/null
done

# apk <name> <package> <signer>: a package with versionCode 36, signed (JAR signature).
apk() {
    local work="$U/$1"
    mkdir -p "$work"
    printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" android:versionCode="36" android:versionName="2.22"><application/></manifest>\n' "$2" > "$work/AndroidManifest.xml"
    "$AAPT2" link -o "$work/unsigned.apk" -I "$FRAMEWORK" --manifest "$work/AndroidManifest.xml"
    jarsigner -keystore "$U/$3.p12" -storepass $P -signedjar "$U/$1.apk" "$work/unsigned.apk" "$3" >/dev/null
}
apk other-package online.sybevo.other app
apk other-signer online.sybevo.diski other
apk good online.sybevo.diski app
