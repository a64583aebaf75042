#!/usr/bin/env bash
# Build step (maven-antrun, generate-sources): unpacks the AndroidX AARs that Maven copied to
# target/aars, puts their classes on the class path, and links the app's resources with those of
# the AARs through Debian's aapt. Robolectric reads the result via test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

res=()
packages=()
for aar in "$t"/aars/main/*.aar "$t"/aars/test/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    [ -d "$dir" ] && continue # a main AAR, already unpacked
    out=$t/classes
    [[ $aar == "$t"/aars/test/* ]] && out=$t/test-classes
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ "$out" = "$t/classes" ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    [ -d "$dir/res" ] || continue
    # aapt v1 knows neither aapt2's <id name=".."/> shorthand nor android:lStar (API 31).
    find "$dir/res" -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' \
        -e 's|android:lStar|android_lStar|g' {} +
    res+=(-S "$dir/res")
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The app's own R class is the committed src/main/java/.../R.java.
rm -f "$t/generated-sources/r/nl/calbetix/stereoinstallatie/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
PROPS
