#!/usr/bin/env bash
# Unpacks the support library AARs that maven-dependency-plugin copied to target/aar, links the
# app's and their resources with aapt (R classes and target/resources.ap_ for Robolectric), and
# compiles the R classes.
set -euo pipefail
cd "$(dirname "$0")"
target=target
rm -rf "$target/libclasses" "$target/rclasses" "$target/generated-sources/r"
mkdir -p "$target/libclasses" "$target/rclasses" "$target/generated-sources/r"
res=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/libclasses" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
javac -nowarn -d "$target/rclasses" $(find "$target/generated-sources/r" -name '*.java')
