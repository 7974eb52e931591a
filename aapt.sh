#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the androidx AARs that
# maven-dependency-plugin copied to target/aar, puts their classes in target/classes,
# and runs aapt once over the app's and the AARs' resources. It makes R for the app
# and every AAR package, and target/ppbt.ap_, the resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
out=target
gen=$out/generated-sources/r
rm -rf "$out/aar-x" "$gen"
mkdir -p "$out/classes" "$out/aar-x" "$gen"
res_args=()
packages=()
for aar in "$out"/aar/*.aar; do
    dir=$out/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$out/classes"
    fi
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk -F "$out/ppbt.ap_"
