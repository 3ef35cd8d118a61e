#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin) after copy-dependencies left the AARs in
# target/aar/<scope>: unpacks each AAR's classes.jar into target/classes (into
# target/test-classes for test AARs), then has Debian's aapt make target/resources.ap_ from the
# app's and the AARs' resources and the app's assets, with an R class for every library package.
set -euo pipefail
t=target
rm -rf $t/aar-unpacked; mkdir -p $t/aar-unpacked $t/generated-sources/r
res=() packages=()
for aar in $t/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")") dir=$t/aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  classes=$t/classes
  [ "$scope" = test ] && classes=$t/test-classes
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  [ "$scope" = test ] && continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ]; then
    # aapt 1 knows no <id name="x"/> in values: it takes the long form of the same item.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r --custom-package androidx.appcompat \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
