#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (their classes into target/classes), compiles
# their res/ and src/main/res with aapt2, and links target/resources.ap_ and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar flat generated-sources/r
mkdir -p aar flat classes generated-sources/r
packages=()
links=()
for f in aars/*.aar; do
    name=$(basename "$f" .aar)
    unzip -qo "$f" -d "aar/$name"
    if [ -f "aar/$name/classes.jar" ]; then
        unzip -qo "aar/$name/classes.jar" -d classes
    fi
    if [ -d "aar/$name/res" ]; then
        # framework-res is Android 10: android:lStar (Android 12) becomes a local attr of the same field name.
        sed -i 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' "aar/$name"/res/values/values.xml 2>/dev/null || true
        aapt2 compile --dir "aar/$name/res" -o "flat/$name.zip"
        links+=(-R "flat/$name.zip")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$name/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt2 compile --dir ../src/main/res -o flat/app.zip
extra=$(IFS=:; echo "${packages[*]}")
# That aapt2 knows no specialUse (Android 14): it links a copy without it; Robolectric reads the real manifest.
sed 's/ android:foregroundServiceType="specialUse"//' ../src/main/AndroidManifest.xml > AndroidManifest.xml
# --custom-package keeps aapt2 from writing a second od.ua.karaoke.selfie.R: the app's own R.java stays.
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest AndroidManifest.xml \
    --auto-add-overlay --non-final-ids --warn-manifest-validation --java generated-sources/r --custom-package androidx.appcompat \
    --extra-packages "$extra" -o resources.ap_ flat/app.zip "${links[@]}"
