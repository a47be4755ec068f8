#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml): unpacks the AARs that
# maven-dependency-plugin copied to target/aars, puts their classes on the class paths and has
# Debian's aapt make R (the app's and each library's) and the resource package Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
out=target/aar
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/classes target/test-classes target/generated-sources/r
res=()
pkgs=()
for aar in $(find target/aars -name '*.aar' | sort); do
  dir="$out/$(dirname "${aar#target/aars/}")" # by group path: two AARs are named runtime-1.1.1.aar
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  dest=target/classes
  case "$aar" in target/aars/androidx/test/*) dest=target/test-classes;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*'
  done
  [ "$dest" = target/classes ] || continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J target/generated-sources/r \
  -F target/resources.ap_
