#!/usr/bin/env bash
# Unpacks the aar dependencies (classes onto the class paths, resources for aapt), then builds the
# app's resources and the R classes with Debian's aapt, and tells Robolectric where they are.
# Usage: android-resources.sh <maven build directory>
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
aars=$target/aars/unpacked
gen=$target/generated-sources/r
mkdir -p "$aars" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_dirs=()
packages=()
for aar in "$target"/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$aars/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        # Test-only aars go onto the test class path alone.
        classes=$target/test-classes
        [ -f "$target/aars/main/$name.aar" ] && classes=$target/classes
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
        if [ -d "$dir/res" ]; then
            # The framework-res Debian ships is API 29: it has no lStar, and wants ids as items.
            grep -rl 'android:lStar' "$dir/res" | xargs -r sed -i '/android:lStar/d' || true
            grep -rl '<id name=' "$dir/res" | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' || true
        fi
    fi
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -I "$framework" \
    -S "$root/src/main/res" "${res_dirs[@]}" \
    -F "$target/notralo-resources.apk" \
    -J "$gen" \
    --extra-packages "$extra"
# These two R classes are checked in with their ids; public.xml pins the same ids.
rm -f "$gen/com/prilevio/notralo/R.java" "$gen/androidx/lifecycle/runtime/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/notralo-resources.apk
android_custom_package=com.prilevio.notralo
PROPS
