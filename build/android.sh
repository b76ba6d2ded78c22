#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin would: unpacks the AARs that maven-dependency-plugin
# copied (target/aar/main, target/aar/test), puts their classes into the class folders, links the
# app's resources with every library's through Debian's aapt2 into target/android/resources.ap_,
# writes the libraries' R classes and the test_config.properties by which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$(pwd)
T=$ROOT/target
A=$T/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
[ -x /usr/lib/android-sdk/build-tools/debian/aapt2 ] && [ -f "$FRAMEWORK" ] || {
    echo "aapt and android-framework-res are needed: apt-get install aapt android-framework-res" >&2; exit 1; }

bash build/updates.sh

# Nothing to do when the libraries, the resources and this script are as at the last run.
stamp=$( (ls -l "$T"/aar/*/; cat build/android.sh src/main/AndroidManifest.xml;
          find src/main/res src/main/assets -type f -exec md5sum {} + 2>/dev/null | sort || true) | md5sum)
if [ -f "$A/stamp" ] && [ "$(cat "$A/stamp")" = "$stamp" ] && [ -d "$T/classes/androidx" ] \
        && [ -f "$T/test-classes/com/android/tools/test_config.properties" ]; then
    exit 0
fi
rm -rf "$A" "$T/generated-sources/r"
mkdir -p "$A/aar" "$A/res" "$A/assets" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

AAPT2=/usr/lib/android-sdk/build-tools/debian/aapt2
flats=()
packages=()
for kind in main test; do
    classes=$T/classes
    [ "$kind" = test ] && classes=$T/test-classes
    for aar in "$T/aar/$kind"/*.aar; do
        name=$(basename "$aar" .aar)
        dir=$A/aar/$kind-$name
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$classes" && jar xf "$jar" && rm -f META-INF/MANIFEST.MF)
        done
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # android:lStar (androidx.core's ColorStateListItem) is an API 31 attribute that the
            # Android 10 framework here lacks.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
            "$AAPT2" compile --dir "$dir/res" -o "$A/res/$kind-$name.zip"
            flats+=(-R "$A/res/$kind-$name.zip")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
"$AAPT2" compile --dir src/main/res -o "$A/res/app.zip"

cp -r src/main/assets/. "$A/assets/"
bash build/xterm.sh "$A/assets/xterm"

# The app's resources come last, so that they win over the libraries'.
"$AAPT2" link -o "$A/resources.ap_" -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
    --auto-add-overlay "${flats[@]}" -R "$A/res/app.zip" -A "$A/assets" \
    --java "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The first commit's R.java stays the app's R; res/values/public.xml gives its ids the same values.
rm -f "$T/generated-sources/r/online/sybevo/diski/R.java"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$A/assets
android_resource_apk=$A/resources.ap_
android_custom_package=online.sybevo.diski
EOF
echo "$stamp" > "$A/stamp"
