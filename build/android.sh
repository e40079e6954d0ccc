#!/usr/bin/env bash
# Called by Maven in generate-sources: unpacks the AndroidX libraries' classes, links the app's
# resources with Debian's aapt against framework-res.apk, and writes the R classes and the
# resource apk that Robolectric reads. Argument: the path of framework-res.apk.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
target=target

if [ ! -f "$target/aars/.unpacked" ] || [ pom.xml -nt "$target/aars/.unpacked" ]; then
    rm -rf "$target/aar-res" "$target/aar-test"
    mkdir -p "$target/classes" "$target/test-classes" "$target/aar-res"
    unpack() { # aar, class folder, resource folder
        local name tmp
        name=$(basename "$1" .aar)
        tmp=$3/$name
        mkdir -p "$tmp"
        unzip -qo "$1" -d "$tmp"
        [ -f "$tmp/classes.jar" ] && unzip -qo "$tmp/classes.jar" -d "$2"
        for jar in "$tmp"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
        rm -rf "$tmp/classes.jar" "$tmp/libs" "$tmp/jni"
    }
    for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes" "$target/aar-res"; done
    for aar in "$target"/aars/test/*.aar; do
        [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes" "$target/aar-test"
    done
    # aapt1 reads neither aapt2's <id name="x"/> shorthand nor android:lStar (API 31).
    find "$target/aar-res" -path '*/res/values*' -name '*.xml' -print0 |
        xargs -0 sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d'
    touch "$target/aars/.unpacked"
fi

# Every library whose R.txt is not empty reads its own R class at run time.
res=() packages=()
for dir in "$target"/aar-res/*/; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I "$framework" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.evmeno.browser
PROPS
