#!/bin/bash
# Run by Maven (generate-sources) after copy-dependencies: unpacks each AAR, puts its classes in
# target/classes (test-scope AARs in target/test-classes), and makes R and the resource APK with
# Debian's aapt from the app's resources and the AARs'.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
res=()
pkgs=()
for scope in main test; do
  out=$t/classes
  [ $scope = test ] && out=$t/test-classes
  mkdir -p $out
  for aar in $t/aar-$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$d"
    mkdir -p "$d"
    unzip -q "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d $out
    done
    if [ $scope = main ] && [ -d "$d/res" ]; then
      # aapt v1 reads these only after three rewrites.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
        -e 's/<attr format="[^"]*" \(name="android:[^"]*"\)/<attr \1/g' {} +
      find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's/="@id\//="@+id\//g' {} +
      res+=(-S "$d/res")
      pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
      # androidx.fragment's R class is src/main/java/androidx/fragment/R$id.java.
      [ "$pkg" = androidx.fragment ] || pkgs+=("$pkg")
    fi
  done
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F $t/resources.ap_
