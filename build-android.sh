#!/usr/bin/env bash
# Called by Maven (generate-sources) with the build directory. Unpacks the AARs that Maven copied
# (their classes go on the class paths, their res/ and assets/ to aapt), then makes R.java for the
# app and for every library package, and the resources APK that Robolectric loads.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")" && pwd)
cd "$target"
rm -rf aar assets && mkdir -p aar assets classes test-classes generated-sources/r
res=() packages=()
for scope in main test; do
  out=classes; [ "$scope" = test ] && out=test-classes
  for a in aars/$scope/*.aar; do
    [ -f "$a" ] || continue
    d=aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
    [ "$scope" = main ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      res+=(-S "$d/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
    [ -d "$d/assets" ] && cp -r "$d/assets/." assets/
  done
  rm -rf "$out/META-INF"
done
aapt package -f -m --auto-add-overlay -M "$root/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$root/src/main/res" "${res[@]}" -A assets -J generated-sources/r -F resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
