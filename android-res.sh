#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path,
# and compiles app + library resources with Debian's aapt (v1) into R.java and resources.ap_.
# Usage: android-res.sh <project basedir> <build directory>
set -euo pipefail
BASE=$1; OUT=$2
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
cd "$BASE"

res_dirs=(-S src/main/res)
packages=()
for scope in main test; do
  [ $scope = main ] && classes="$OUT/classes" || classes="$OUT/test-classes"
  mkdir -p "$classes"
  for aar in "$OUT/aar-files/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$OUT/aar/$scope/$(basename "$aar" .aar)"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # classes.jar and libs/*.jar of each AAR go onto the class path (main: target/classes, test: target/test-classes)
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ $scope = main ]; then
      if [ -d "$dir/res" ]; then
        # aapt v1 (Android 10) rejects forms that newer AARs (built by aapt2) use:
        #  <id name="x"/>  -> <item type="id" name="x"/>
        #  <attr format="..." name="android:x"/> inside a declare-styleable -> <attr name="android:x"/>
        #  <dimen name="x">30%</dimen> -> <item name="x" type="dimen" format="fraction">30%</item>
        #  res/*-v30 ... -v99 folders (API 30+ framework references) -> deleted
        #  a forward reference "@id/x" in a layout (aapt2 allows it) -> "@+id/x"
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
          -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
          -e 's#<dimen name="([^"]*)">(-?[0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
        find "$dir/res" -mindepth 1 -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
        find "$dir/res" -mindepth 2 -name '*.xml' -not -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
      fi
      [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
      # every library with a non-empty R.txt gets an R class in its own package
      if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
      fi
    fi
  done
  rm -rf "$classes/META-INF/MANIFEST.MF" "$classes/META-INF/versions" "$classes/module-info.class"
done

gen="$OUT/generated-sources/aapt"
rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
echo "aapt: ${#res_dirs[@]} -S args (incl. flags), R for com.cnhi.sitemanager + ${#packages[@]} library packages"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I "$FW" \
  "${res_dirs[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$gen" -F "$OUT/resources.ap_"
