#!/bin/sh
# Unpacks the AARs onto the class path, makes R for the app and each library with Debian's aapt,
# and writes Robolectric's test_config.properties. Run by the pom in generate-sources.
set -e
T=target
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar/x $T/generated-sources/r
mkdir -p $T/aar/x $T/classes $T/test-classes $T/generated-sources/r src/main/assets
RES=""
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for a in $T/aar/$scope/*.aar; do
    [ -f "$a" ] || continue
    n=$(basename "$a" .aar); d=$T/aar/x/$n
    [ -d "$d" ] && continue
    mkdir -p "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    [ $scope = test ] && continue
    [ -d "$d/res" ] || continue
    rm -rf "$d"/res/*-v3[0-9]*
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr[^>]*name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
      -e 's#(<attr[^>]*)format="[^"]*"([^>]*name="android:[^"]*")#\1\2#g' \
      -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    RES="$RES -S $d/res"
  done
done
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -I $FW \
  -S src/main/res $RES -A src/main/assets -J $T/generated-sources/r --output-text-symbols $T/aar -F $T/app.ap_
# one R per library package, with that library's own symbols only
for d in $T/aar/x/*; do
  [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] || continue
  dir=$T/generated-sources/r/$(echo "$pkg" | tr . /); [ -f "$dir/R.java" ] && continue
  mkdir -p "$dir"
  awk -v pkg="$pkg" 'NR==FNR { want[$2" "$3]=1; next }
    { key=$2" "$3; if (!(key in want)) next; cls[$2]=cls[$2] "    public static final " ($1=="int[]"?"int[]":"int") " " $3 " = " ($1=="int[]"?"{ " substr($0, index($0,"{")+1):$4) ";\n" }
    END { print "package " pkg ";\npublic final class R {"; for (c in cls) print "  public static final class " c " {\n" cls[c] "  }"; print "}" }' \
    "$d/R.txt" $T/aar/R.txt | sed 's/ }};/ };/' > "$dir/R.java"
done
mkdir -p $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/app.ap_" \
  > $T/test-classes/com/android/tools/test_config.properties
