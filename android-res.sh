#!/usr/bin/env bash
# Android resource step for a plain-Maven build (run by exec-maven-plugin in generate-sources).
# Args: <project dir> <build dir> <app package> [extra R packages, ":"-separated]
# Reads:  <build dir>/aars-main.txt, <build dir>/aars-test.txt  (":"-separated .aar paths in Maven's
#         resolution order, written by maven-dependency-plugin:build-classpath)
# Writes: AAR classes (classes.jar, libs/*.jar) into <build dir>/classes and <build dir>/test-classes,
#         merged assets (app + AARs) into <build dir>/merged-assets,
#         R.java for the app and for every library package into <build dir>/generated-sources/r,
#         the binary resources apk <build dir>/resources.ap_ (for Robolectric),
#         <build dir>/generated-test-resources/com/android/tools/test_config.properties.
set -euo pipefail
base=$1; out=$2; pkg=$3
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
r=$out/generated-sources/r

# Resources of AARs built with aapt2 that aapt (v1) rejects: <id name=".."/> items, a format on
# android: attrs inside declare-styleable, and "@id/x" used before "@+id/x" in layouts.
aapt1_compat() {
  find "$1" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
  find "$1" -path '*/layout*/*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
}

res_args=(); extra=(); asset_dirs=(); n=0
if [ -n "${4:-}" ]; then IFS=: read -r -a extra <<< "$4"; fi
if [ -d "$base/src/main/assets" ]; then asset_dirs+=("$base/src/main/assets"); fi
declare -A rtxt=()   # library package -> its R.txt file(s), newline-separated
unpack() {  # $1 = list file, $2 = class output dir, $3 = "res" if the AARs' resources are linked
  local list=$1 classes=$2 aar dir p aars=()
  [ -s "$list" ] || return 0
  IFS=: read -r -a aars < "$list" || true   # the file has no final newline
  for aar in "${aars[@]}"; do
    [ -n "$aar" ] || continue
    n=$((n + 1))
    dir=$out/aars/$(printf %03d $n)-$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
    [ "${3:-}" = res ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      aapt1_compat "$dir/res"; res_args+=(-S "$dir/res")
    fi
    if [ -d "$dir/assets" ] && [ -n "$(ls -A "$dir/assets")" ]; then asset_dirs+=("$dir/assets"); fi
    p=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    if [ -z "$p" ] || [ "$p" = "$pkg" ]; then continue; fi
    if [ -f "$dir/R.txt" ]; then rtxt[$p]+="$dir/R.txt"$'\n'; else extra+=("$p"); fi
  done
}
rm -rf "$out/aars" "$r"; mkdir -p "$out/classes" "$out/test-classes" "$r"
unpack "$out/aars-main.txt" "$out/classes" res
unpack "$out/aars-test.txt" "$out/test-classes"

assets=()   # aapt takes one assets dir: merge them, the app's last so that it wins
if [ ${#asset_dirs[@]} -gt 0 ]; then
  rm -rf "$out/merged-assets"; mkdir -p "$out/merged-assets"; assets=(-A "$out/merged-assets")
  for ((i = ${#asset_dirs[@]} - 1; i >= 0; i--)); do cp -R "${asset_dirs[$i]}/." "$out/merged-assets/"; done
fi
"$AAPT" package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$FRAMEWORK_RES" \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  ${extra[@]+--extra-packages "$(IFS=:; echo "${extra[*]}")"} \
  -J "$r" --output-text-symbols "$out" -F "$out/resources.ap_"

# R class of each library package: only the symbols in its R.txt, with the app's (final) ids.
for p in "${!rtxt[@]}"; do
  mapfile -t files < <(printf %s "${rtxt[$p]}")
  f=$r/${p//.//}/R.java; mkdir -p "$(dirname "$f")"
  awk -v pkg="$p" '
    NR == FNR { k = $2 " " $3; t[k] = $1; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; next }
    { k = $2 " " $3; if (!(k in val) || (k in seen)) next; seen[k] = 1
      if (!($2 in body)) order[++n] = $2
      body[$2] = body[$2] "    public static final " t[k] " " $3 " = " val[k] ";\n" }
    END { printf "package %s;\n\npublic final class R {\n", pkg
          for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
          print "}" }' "$out/R.txt" "${files[@]}" > "$f"
done

cfg=$out/generated-test-resources/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
PROPS
echo "android-res.sh: $n AARs, ${#rtxt[@]} library R classes from R.txt, ${#extra[@]} via --extra-packages"
