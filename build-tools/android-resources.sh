#!/usr/bin/env bash
# Maven's generate-sources step (see pom.xml): unpacks the AARs' classes into target/classes,
# compiles src/main/res with every AAR's res in one aapt run, writes R for the app and for each
# library package, and Robolectric's test_config.properties.
# Usage: android-resources.sh BASEDIR BUILD_DIR APP_PACKAGE GEN_DIR
# BUILD_DIR/aars.txt holds the AAR paths, ':'-separated, in the pom's order (written in initialize).
set -euo pipefail
base=$1 target=$2 pkg=$3 gen=$4
framework=/usr/share/android-framework-res/framework-res.apk
manifest=$base/src/main/AndroidManifest.xml
res=$base/src/main/res
aars=$target/aars          # one unpacked directory per AAR
out=$target/aapt           # resources.ap_, R.txt, the generated ids
classes=$target/classes

IFS=: read -r -a files < "$target/aars.txt" || true

# Unpack each AAR once, and rewrite the values that aapt v1 rejects.
mkdir -p "$aars" "$classes" "$out"
dirs=()
for f in "${files[@]}"; do
  d=$aars/$(basename "$f" .aar)
  if [ ! -f "$d.done" ] || [ "$f" -nt "$d.done" ]; then
    rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$f" -d "$d"
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:\([^"]*\)"/>#<attr name="android:\1"/>#g' {} +
    fi
    touch "$d.done"
  fi
  dirs+=("$d")
done

# Their classes (classes.jar and libs/*.jar) into target/classes, again only when the list changed
# (then target/classes starts afresh; the compile steps that follow fill it again).
if ! cmp -s "$target/aars.txt" "$aars/classes.done" || [ ! -d "$classes/androidx" ]; then
  rm -rf "$classes" && mkdir -p "$classes"
  for d in "${dirs[@]}"; do
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$classes"; fi
    done
  done
  rm -rf "$classes/META-INF/MANIFEST.MF" "$classes/META-INF/versions"
  find "$classes" -name module-info.class -delete
  cp "$target/aars.txt" "$aars/classes.done"
fi

# Robolectric reads this from the test class path.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
EOF

# aapt again only when the app's res, the manifest, this script or the AAR list changed.
if [ -f "$out/resources.ap_" ] && [ -d "$gen" ] && cmp -s "$target/aars.txt" "$out/aars.done" &&
   [ -z "$(find "$res" "$manifest" "$0" -newer "$out/resources.ap_" -print -quit 2>/dev/null)" ]; then
  exit 0
fi

rm -f "$out/aars.done"
resdirs=()
if [ -d "$res" ]; then resdirs+=("$res"); fi
for d in "${dirs[@]}"; do if [ -d "$d/res" ]; then resdirs+=("$d/res"); fi; done

# Every @+id/ of any res dir, declared up front so that forward @id/ references resolve.
mkdir -p "$out/ids/values"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  { grep -rhoE '@\+id/[A-Za-z0-9_]+' "${resdirs[@]}" || true; } | sed 's#@+id/##' | sort -u |
    sed 's#.*#    <item type="id" name="&"/>#'
  echo '</resources>'
} > "$out/ids/values/ids.xml"

sargs=()
for r in "${resdirs[@]}" "$out/ids"; do sargs+=(-S "$r"); done
rm -rf "$gen" "$out/resources.ap_" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-crunch --no-version-vectors \
  -M "$manifest" -I "$framework" "${sargs[@]}" \
  --custom-package "$pkg" --output-text-symbols "$out" -J "$gen" -F "$out/resources.ap_"

# Library R classes: per package, the symbols of its AARs' R.txt that the app's R.txt has, with the
# app's values.
declare -A rtxt=()
for d in "${dirs[@]}"; do
  [ -s "$d/R.txt" ] || continue
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -n "$p" ] && [ "$p" != "$pkg" ]; then rtxt[$p]+="$d/R.txt "; fi
done
for p in "${!rtxt[@]}"; do
  mkdir -p "$gen/${p//.//}"
  # shellcheck disable=SC2086
  awk -v pkg="$p" '
    FNR == NR { k = $2 " " $3; if (!(k in val)) { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; jt[k] = $1 }; next }
    { k = $2 " " $3 }
    (k in val) && !(k in seen) {
      seen[k] = 1
      if (!($2 in body)) order[++n] = $2
      body[$2] = body[$2] "        public static final " (jt[k] == "int[]" ? "int[] " : "int ") $3 " = " val[k] ";\n"
    }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (i = 1; i <= n; i++) printf "    public static final class %s {\n%s    }\n", order[i], body[order[i]]
      print "}"
    }' "$out/R.txt" ${rtxt[$p]} > "$gen/${p//.//}/R.java"
done
cp "$target/aars.txt" "$out/aars.done"
