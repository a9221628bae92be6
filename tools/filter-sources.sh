#!/usr/bin/env bash
# Copies src/main/java to target/build-src, leaving out the files named in the pom's
# build.excluded list (paths under src/main/java, one per line): files that wait for a gap to be filled.
set -euo pipefail
base=$1; out=$2; list=${3:-}
rm -rf "$out/build-src"; mkdir -p "$out/build-src"
cp -r "$base/src/main/java/." "$out/build-src/"
for f in $list; do
  [ -f "$out/build-src/$f" ] || { echo "build.excluded names a missing file: $f" >&2; exit 1; }
  rm "$out/build-src/$f"
done
