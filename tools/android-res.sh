#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources:
#   android-res.sh <basedir> <build dir> VERSION_CODE=<n> SUPABASE_URL=<url> SUPABASE_ANON_KEY=<key>
# 1. unzips every AAR that maven-dependency-plugin copied to target/aar/{compile,test}/
# 2. puts each AAR's classes.jar (+ libs/*.jar) on the class path by unzipping it into
#    target/classes (compile scope) or target/test-classes (test scope)
# 3. runs aapt (v1, Debian) over the app's res + every AAR's res: R.java for the app package and
#    for every AAR package that has resources, plus target/resources.apk for Robolectric
set -euo pipefail
BASE=$1; OUT=$2; shift 2
declare -A cfg=([VERSION_CODE]=1 [SUPABASE_URL]="" [SUPABASE_ANON_KEY]="")
for kv in "$@"; do cfg[${kv%%=*}]=${kv#*=}; done
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
EX=$OUT/aar-x; GEN=$OUT/generated-sources/r
rm -rf "$EX" "$GEN"; mkdir -p "$EX" "$GEN" "$OUT/classes" "$OUT/test-classes"
res=(); pkgs=()
for scope in compile test; do
  dest=$OUT/classes; [ "$scope" = test ] && dest=$OUT/test-classes
  for aar in "$OUT/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$EX/$scope/$(basename "$aar" .aar); mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -q -o "$j" -d "$dest"
      unzip -Z1 "$j" | grep '\.class$' >> "$EX/$scope-classes.txt" || true
    done
    if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ]; then
      # aapt v1 does not know aapt2's <id name="x"/> shorthand
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
for scope in compile test; do  # classes in two AARs: the last one unzipped wins, so say so
  [ -f "$EX/$scope-classes.txt" ] && sort "$EX/$scope-classes.txt" | uniq -d | sed 's/^/WARNING: class in more than one AAR: /' | head -20
done
"$AAPT" dump resources "$FRAMEWORK" > "$EX/framework-res.txt"
python3 "$BASE/tools/strip-new-attrs.py" "$EX/framework-res.txt" $(printf '%s\n' "${res[@]}" | grep -v '^-S$')
extra=$(IFS=:; echo "${pkgs[*]}")
# aapt (API 29) knows no foregroundServiceType values of API 34; Robolectric reads the real manifest
sed -E 's/[[:space:]]+android:foregroundServiceType="[^"]*"//' "$BASE/src/main/AndroidManifest.xml" > "$EX/AndroidManifest.xml"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$EX/AndroidManifest.xml" -S "$BASE/src/main/res" "${res[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" \
  -J "$GEN" -F "$OUT/resources.apk"
# 4. com.example.BuildConfig from the build properties (blank backend settings = not configured)
cat > "$GEN/com/example/BuildConfig.java" <<JAVA
package com.example;

public final class BuildConfig {
  public static final int VERSION_CODE = ${cfg[VERSION_CODE]};
  public static final String SUPABASE_URL = "${cfg[SUPABASE_URL]}";
  public static final String SUPABASE_ANON_KEY = "${cfg[SUPABASE_ANON_KEY]}";
}
JAVA
echo "aapt: R.java for com.example + ${#pkgs[@]} library packages, $OUT/resources.apk"
