#!/usr/bin/env bash
# Unpacks the AARs that Maven lists (classes into the class path) and runs Debian's aapt over the
# app's resources and theirs: R for the app, the photo editor and each library whose classes read
# their own R, and the resource table that Robolectric loads.
set -euo pipefail
target=$1
gen=$target/generated-sources/r
work=$target/aars
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$gen" "$work" "$target/classes" "$target/test-classes"

unpack() { # list-file classes-dir
    tr ':' '\n' < "$1" | while read -r aar || [ -n "$aar" ]; do
        [ -n "$aar" ] || continue
        dir=$work/$(basename "$aar" .aar)
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        fi
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
        done
        echo "$dir"
    done
}
main_dirs=$(unpack "$target/aars-main.txt" "$target/classes")
unpack "$target/aars-test.txt" "$target/test-classes" > /dev/null

res_args=() packages=(ja.burhanrashid52.photoeditor)
for dir in $main_dirs; do
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] && [ -f "$dir/classes.jar" ] \
        && [ "$(unzip -p "$dir/classes.jar" | grep -ac "${pkg//.//}/R\\$")" != 0 ]; then
        packages+=("$pkg")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
if ! out=$(aapt package -f -m --auto-add-overlay -0 webp -M src/main/AndroidManifest.xml -I "$fw" \
        --custom-package com.didi.createstickers --extra-packages "$extra" \
        -S src/main/res "${res_args[@]}" -A src/main/assets -J "$gen" -F "$target/resources.ap_" 2>&1); then
    echo "$out" >&2
    exit 1
fi
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.didi.createstickers
PROPS
