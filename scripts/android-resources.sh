#!/usr/bin/env bash
# Called by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin listed (their
# classes into target/classes, or target/test-classes for test-only ones), then runs Debian's aapt
# once over the app's res and every AAR's res, making R.java for the app and each library package
# and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/classes" "$target/test-classes" "$target/aars" "$target/tmp"

res_dirs=()
packages=()

unpack() { # $1: list file, $2: classes dir, $3: AARs to leave out
    local aar name dir
    for aar in $(tr ':' ' ' < "$1"); do
        [[ "$aar" == *.aar ]] || continue
        [[ " $3 " == *" $aar "* ]] && continue
        name=$(basename "$aar" .aar)
        dir="$target/aars/$name"
        if [ ! -f "$dir/.done" ]; then
            rm -rf "$dir" && mkdir -p "$dir"
            unzip -qo "$aar" -d "$dir"
            [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*'
            for jar in "$dir"/libs/*.jar; do
                [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
            done
            touch "$dir/.done"
        fi
        [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
}

compile_aars=" $(tr ':' ' ' < "$target/aars-compile.txt") "
unpack "$target/aars-compile.txt" "$target/classes" ""
unpack "$target/aars-test.txt" "$target/test-classes" "$compile_aars"

apk="$target/resources.ap_"
if [ -f "$apk" ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml -newer "$apk" | head -n 1)" ]; then
    exit 0
fi

extra=$(printf '%s\n' "${packages[@]}" | awk 'NF && !seen[$0]++' | paste -sd ':')
mkdir -p "$target/generated-sources/aapt"
aapt package -f -m -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_dirs[@]}" --auto-add-overlay \
    --extra-packages "$extra" \
    -J "$target/generated-sources/aapt" -F "$apk" -A src/main/assets
