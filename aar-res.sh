#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unzips the AARs that maven-dependency-plugin copied into
# target/aar, puts their classes into target/classes and runs Debian's aapt over the app's res/ and theirs,
# which writes the R classes into target/generated-sources/r and the resource table (with target/assets) into
# target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
target=target
mkdir -p "$target/classes" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    fi
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        # androidx.cardview's R is a source file of the app.
        [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] && packages+=("$pkg")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
# The assets js-assets.sh laid out go into the same package: Robolectric's getAssets() reads them from there.
asset_args=()
[ -d "$target/assets" ] && asset_args=(-A "$target/assets")
aapt package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${asset_args[@]}" \
    --auto-add-overlay --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" > "$target/aapt.log" 2>&1 \
    || { grep -v 'nothing matches overlay file' "$target/aapt.log"; exit 1; }
