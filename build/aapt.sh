#!/bin/bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies left in target/aar,
# links every resource with Debian's aapt into the apk that Robolectric loads, writes the R
# classes of the library packages, and fails when aapt's ids differ from the committed R.java.
set -euo pipefail
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar/x $T/generated-sources/r $T/assets
mkdir -p $T/aar/x $T/classes $T/test-classes $T/generated-sources/r $T/assets

res=(-S src/main/res -S $CAP/res)
pkgs=com.getcapacitor.android
for aar in $T/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  d=$T/aar/x/$name
  unzip -qo "$aar" -d "$d"
  out=$T/test-classes
  if [ -f "$T/aar/main/$name.aar" ]; then
    out=$T/classes
    if [ -d "$d/res" ]; then
      # aapt1 does not know the <id name="…"/> shorthand.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$d/res")
    fi
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2 || true)
    [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
  fi
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
done

cp -r $CAP/assets/. src/main/assets/. $T/assets/
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I $FW -A $T/assets -F $T/resources.apk -m -J $T/generated-sources/r --extra-packages "$pkgs"

# aapt's own R for the app is only compared, never compiled.
mv $T/generated-sources/r/com/ixlenia/app/R.java $T/aapt-R.java
ids() { awk '/class [A-Za-z_]+/ { for (i = 1; i <= NF; i++) if ($i == "class") { t = $(i + 1); sub(/[{].*/, "", t) } }
  /static (final )?int [A-Za-z0-9_]+ *=/ { l = $0; sub(/.*int /, "", l); gsub(/[ ;]/, "", l); split(l, a, "="); print t, a[1], a[2] }' "$@"; }
declare -A linked
while read -r t n v; do linked[$t.$n]=$((v)); done < <(ids $T/aapt-R.java)
bad=0
while read -r t n v; do
  if [ -n "${linked[$t.$n]:-}" ] && [ "${linked[$t.$n]}" != "$v" ]; then
    echo "aapt gave R.$t.$n ${linked[$t.$n]}, the committed R.java $v" >&2; bad=1
  fi
done < <(ids src/main/java/com/ixlenia/app/R.java src/main/java/ee/forgr/biometric/capacitornativebiometric/R.java)
[ $bad = 0 ]

# Where Robolectric finds the app.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.ixlenia.app
PROPS
