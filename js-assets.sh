#!/usr/bin/env bash
# Build step run by Maven in generate-sources, before aar-res.sh: installs the script libraries that package.json names
# (exact versions, none has dependencies of its own) from the npm registry into target/npm, and lays out
# target/assets:
# src/main/assets plus those libraries under the names JsFileContentProvider serves. aar-res.sh packs
# them into target/resources.ap_, where Robolectric reads them.
set -euo pipefail
cd "$(dirname "$0")"
npm_dir=target/npm
assets=target/assets
mkdir -p "$npm_dir"
if ! cmp -s package.json "$npm_dir/package.json" || [ ! -d "$npm_dir/node_modules" ]; then
    cp package.json "$npm_dir/"
    (cd "$npm_dir" && npm install --no-package-lock --no-audit --no-fund --ignore-scripts --loglevel=error)
fi
rm -rf "$assets"
mkdir -p "$assets"
[ -d src/main/assets ] && cp -R src/main/assets/. "$assets/"
lib="$npm_dir/node_modules"
cp "$lib/jquery/dist/jquery.js" "$assets/jquery.js"
for part in core serializer classapplier textrange highlighter; do
    cp "$lib/rangy/lib/rangy-$part.js" "$assets/rangy-$part.js"
done
cp "$lib/hammerjs/hammer.min.js" "$assets/hammer-min.js"
