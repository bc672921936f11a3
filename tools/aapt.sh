#!/usr/bin/env bash
# aapt.sh BASEDIR BUILDDIR FRAMEWORK_APK        (run by maven-antrun-plugin in generate-sources)
# 1. unpacks each AAR that maven-dependency-plugin copied to BUILDDIR/aar/{main,test}/ into a folder of its own
#    (antrun then unzips every */classes.jar onto the class paths);
# 2. links src/main/res + every AAR's res/ into BUILDDIR/resources.ap_ (Robolectric reads it through
#    test_config.properties) and writes R.java for each AAR package with resources to BUILDDIR/generated-sources/aapt;
# 3. checks that each checked-in R (the app's and com.google.android.play.corecommon's, ids pinned by
#    res/values/public.xml) agrees with aapt's, then drops aapt's copy (javac: duplicate class otherwise).
set -euo pipefail
base=$1; out=$2; fw=$3
manifest=$base/src/main/AndroidManifest.xml
gen=$out/generated-sources/aapt
rm -rf "$gen"; mkdir -p "$gen"
res=(); pkgs=()
for aar in "$out"/aar/main/*.aar "$out"/aar/test/*.aar; do
  [ -e "$aar" ] || continue
  d=${aar%.aar}
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$aar" -d "$d" classes.jar 'libs/*' 'res/*' AndroidManifest.xml R.txt 2>/dev/null || [ $? -eq 11 ]  # 11: some names absent
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    # aapt 1 predates the <id name=".."/> form AGP writes into AAR values, and links against API 29,
    # which has no android:lStar (androidx.core's ColorStateListItem): rewrite the one, drop the other.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
# framework-res of API 29 knows no foregroundServiceType "microphone" (API 30) and takes no number there:
# aapt links a copy of the manifest without it (Robolectric reads the manifest itself).
mkdir -p "$out/aapt-manifest"
sed 's/android:foregroundServiceType="microphone"//' "$manifest" > "$out/aapt-manifest/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$out/aapt-manifest/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I "$fw" -J "$gen" --extra-packages "$extra" -F "$out/resources.ap_"

app_pkg_dir=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1 | tr . /)
ids() {  # "class.name=0x..." for every int field of an R.java
  perl -0pe 's{/\*.*?\*/}{}gs; s{//[^\n]*}{}g; s/\s+/ /g; s/;/;\n/g' "$1" |  # comments out, one statement a line
  awk '{ n = split($0, parts, /class /); if (n > 1) { c = parts[n]; sub(/[^A-Za-z_].*/, "", c) } }
       /int [A-Za-z0-9_]+ *= *0x/ { s = $0; gsub(/[ ;\t]/, "", s); sub(/.*int/, "", s); print c "." s }' | sort
}
for dir in "$app_pkg_dir" com/google/android/play/corecommon; do
  [ -f "$gen/$dir/R.java" ] || continue
  bad=$(comm -23 <(ids "$base/src/main/java/$dir/R.java") <(ids "$gen/$dir/R.java"))
  if [ -n "$bad" ]; then
    echo "checked-in $dir/R.java disagrees with aapt (pin these in res/values/public.xml):" >&2; echo "$bad" >&2; exit 1
  fi
  rm -f "$gen/$dir/R.java"
done
