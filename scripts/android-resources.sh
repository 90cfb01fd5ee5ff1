#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes into
# target/classes, and runs aapt over the app's, the stubs' and the AARs' res: R classes go to
# target/generated-sources/r, the resource apk for Robolectric to target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
mkdir -p "$out/classes" "$out/generated-sources/r"
res_args=(-S src/main/res -S stubs/smartrefresh/res)
packages=()
for aar in "$out"/aar/*.aar; do
    dir="${aar%.aar}"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir.tmp" && (cd "$dir.tmp" && jar xf "../$(basename "$aar")")
        for jar in "$dir.tmp"/classes.jar "$dir.tmp"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$out/classes" && jar xf "../../$jar")
        done
        mv "$dir.tmp" "$dir"
    fi
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
rm -rf "$out/classes/META-INF"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml "${res_args[@]}" --auto-add-overlay \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
