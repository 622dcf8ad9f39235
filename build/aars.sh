#!/usr/bin/env bash
# Unpacks the AAR dependencies Maven resolved (their paths listed by maven-dependency-plugin),
# puts their classes on the class paths and runs aapt to make R for the app and each library.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
GEN=$T/generated-sources/aapt
mkdir -p $T/classes $T/test-classes $T/aar $GEN

unpack() { # list-file classes-dir prefix
  local list=() i=0
  [ -s "$1" ] && { IFS=: read -r -a list < "$1" || true; }
  for aar in "${list[@]}"; do
    i=$((i+1)); local d=$T/aar/$3$i
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qqo "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]  # 11: nothing to leave out
    done
    echo "$d"
  done
}

MAIN=$(unpack $T/aars-main.txt $T/classes m)
unpack $T/aars-test.txt $T/test-classes t > /dev/null

RES=() PKGS=()
for d in $MAIN; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $GEN \
  --extra-packages "$EXTRA" -F $T/app-resources.ap_
