#!/usr/bin/env bash
# Unpacks the AARs Maven resolved, puts their classes on the class path and runs Debian's aapt (v1).
# Args: BASEDIR BUILD_DIR ; reads BUILD_DIR/aars-main.txt and BUILD_DIR/aars-all.txt (dependency:build-classpath output)
set -euo pipefail
B=$1; T=$2
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }
AARS=$T/aar GEN=$T/generated-sources/r
rm -rf "$AARS" "$GEN"; mkdir -p "$AARS" "$GEN" "$T/classes" "$T/test-classes"
# unzip if present (fast), else the JDK's jar tool
x() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }
split() { { tr ':' '\n' < "$1"; echo; } | sed '/^$/d'; }
unpack() { # aar-file dest-classes-dir -> prints unpacked dir
  local f=$1 out=$2 d; d=$AARS/$(basename "$f" .aar); mkdir -p "$d"
  x "$f" "$d"
  if [ -f "$d/classes.jar" ]; then x "$d/classes.jar" "$out"; fi
  if [ -d "$d/libs" ]; then for j in "$d"/libs/*.jar; do [ -f "$j" ] && x "$j" "$out"; done; fi
  rm -f "$out/META-INF/MANIFEST.MF" "$out"/META-INF/*.SF "$out"/META-INF/*.RSA "$out"/META-INF/*.DSA
  echo "$d"
}
RES=(-S "$B/src/main/res" -S "$B/stubs/res") PKGS=(de.blinkt.openvpn)
while read -r f; do
  d=$(unpack "$f" "$T/classes")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS+=("$p")
done < <(split "$T/aars-main.txt")
# test-scope AARs (androidx.test:monitor from robolectric): classes only
while read -r f; do
  grep -qxF "$f" <(split "$T/aars-main.txt") || unpack "$f" "$T/test-classes" >/dev/null
done < <(split "$T/aars-all.txt")
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
ASSETS=(); [ -d "$B/src/main/assets" ] && ASSETS=(-A "$B/src/main/assets")
set -x
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  "${RES[@]}" "${ASSETS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$GEN" -F "$T/resources.ap_"
