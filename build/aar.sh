#!/bin/sh
# Puts the AARs that copy-dependencies left in $1/aars/<scope>/ to use: their classes go into
# $1/classes (test scope: $1/test-classes), and aapt compiles the app's resources with theirs into
# $1/resources.ap_, writing R for the app and for each AAR's package into $1/generated-sources/r.
set -e
out=$1
res="-S src/main/res"
pkgs=""
for scope in compile test; do
    classes=$out/classes
    [ "$scope" = test ] && classes=$out/test-classes
    mkdir -p "$classes"
    for aar in "$out/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$out/aar/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
        [ "$scope" = compile ] || continue
        [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res="$res -S $dir/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    done
done
mkdir -p "$out/generated-sources/r" "$out/tmp"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "${pkgs#:}"
