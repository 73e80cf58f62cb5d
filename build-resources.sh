#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): unpacks the AAR libraries that copy-dependencies put in
# target/aars, puts their classes on the class path (target/classes), and links the app's res with
# theirs through Debian's aapt into target/resources.apk and the R classes, for Robolectric too.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=() packages=()
for aar in "$T"/aars/*.aar; do
  dir="$T/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [ -d "$dir/res" ] || continue
  # aapt 1 reads no <id> shorthand and no format on android: attrs, and its framework (API 29)
  # has no android:lStar; that one is added to the R classes below.
  find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
    -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"/>#<attr name="\1"/>#g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  res+=(-S "$dir/res")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" -F "$T/resources.apk"
# android:lStar (0x01010647) sorts after android:color and android:alpha: index 2 of ColorStateListItem.
for r in $(find "$T/generated-sources/r" -name R.java); do awk '
  /int\[\] ColorStateListItem = /     { inside = 1 }
  inside && /0x7f/                     { sub(/0x7f/, "0x01010647, 0x7f"); inside = 0 }
  /ColorStateListItem_(alpha|lStar) = / { match($0, /[0-9]+;/); n = substr($0, RSTART, RLENGTH - 1);
                                        sub(/[0-9]+;/, (n + 1) ";") }
  { print }
  /ColorStateListItem_android_alpha = / { print "        public static final int ColorStateListItem_android_lStar = 2;" }
' "$r" > "$r.tmp" && mv "$r.tmp" "$r"
done
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=xyz.miretra
PROPS
