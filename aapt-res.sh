#!/bin/bash
# Usage: aapt-res.sh <basedir> <builddir>
# Called by exec-maven-plugin in generate-sources, after dependency:copy-dependencies
# copied every aar (compile+runtime+test scope) to <builddir>/aar-files/.
#  1. unpack each aar to <builddir>/aar/<name>/ and its classes.jar (+ libs/*.jar) into <builddir>/classes
#     (target/classes is on javac's and surefire's classpath, so no further wiring needed)
#  2. aapt: app res + every aar's res -> R.java for app + --extra-packages, and resources.ap_
set -euo pipefail
BASE=$1; OUT=$2
AAR=$OUT/aar
rm -rf "$AAR"; mkdir -p "$AAR" "$OUT/classes"
for f in "$OUT"/aar-files/*.aar; do
  n=$(basename "$f" .aar); mkdir -p "$AAR/$n"
  (cd "$AAR/$n" && jar xf "$f")
  for j in "$AAR/$n"/classes.jar "$AAR/$n"/libs/*.jar; do
    [ -f "$j" ] && (cd "$OUT/classes" && jar xf "$j")
  done
done
rm -rf "$OUT/classes/META-INF"
# old aapt (Debian, Android 10) rejects aapt2's short form <id name="x"/> -> rewrite to <item type="id" .../>
find "$AAR" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for d in "$AAR"/*/; do
  [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ] && RES_ARGS+=(-S "${d}res")
  if [ -f "${d}AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)
    # an R the project already holds (src/main/java) is not made again
    [ -n "$p" ] && [ ! -f "$BASE/src/main/java/${p//.//}/R.java" ] && PKGS+=("$p")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
rm -rf "$OUT/generated-sources/r"; mkdir -p "$OUT/generated-sources/r"
set -x
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${RES_ARGS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$EXTRA" \
  -J "$OUT/generated-sources/r" \
  -F "$OUT/resources.ap_"
