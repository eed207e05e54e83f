#!/bin/bash
# What Maven can't do for this Android build, run by pom.xml before compiling:
# puts the libraries of android-deps.txt on the class paths (each AAR's classes unpacked), links the
# app's and the AARs' resources with Debian's aapt2 and compiles the libraries' R classes, writes
# Robolectric's test config and makes the update stand-in's self-signed certificate.
# Argument: Maven's local repository.
set -euo pipefail
cd "$(dirname "$0")"
repo=$1 t=$PWD/target
rm -rf "$t/aar" "$t/gen" && mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/gen"
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
  awk '!/^#/ { split($1, c, ":"); printf "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n", c[1], c[2], c[3], c[4] }' android-deps.txt
  echo '</dependencies></project>'
} > "$t/aar/pom.xml"
mvn -q -B -f "$t/aar/pom.xml" dependency:resolve

flats=() pkgs=()
while read -r coord scope; do
  [[ $coord == \#* ]] && continue
  IFS=: read -r g a v type <<< "$coord"
  f=$repo/${g//.//}/$a/$v/$a-$v.$type out=$t/classes
  [ "$scope" = test ] && out=$t/test-classes
  [ "$type" = jar ] && { unzip -qo "$f" -d "$out"; continue; }
  d=$t/aar/$g-$a
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  if [ -n "$(ls "$d/res" 2>/dev/null)" ]; then
    # API 29's framework has no android:lStar (see below)
    sed -i '/name="android:lStar"/d' "$d"/res/values/values.xml 2>/dev/null || true
    aapt2 compile --dir "$d/res" -o "$d/res.flata"
    flats+=(-R "$d/res.flata")
  fi
done < android-deps.txt
find "$t/classes" "$t/test-classes" -name module-info.class -delete

aapt2 compile --dir src/main/res -o "$t/aar/app.flata"
awk '/ class / { type = $5 } /0x7f/ { n = $4; if (type == "style") gsub("_", ".", n); sub(";", "", $6)
  print "com.belsator.vpn:" type "/" n " = " $6 }' src/main/java/com/belsator/vpn/R.java > "$t/aar/ids.txt"
aapt2 link -o "$t/resources.ap_" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay "${flats[@]}" -R "$t/aar/app.flata" \
  --stable-ids "$t/aar/ids.txt" --java "$t/gen" --non-final-ids \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm "$t/gen/com/belsator/vpn/R.java" # the committed R.java stays
# the libraries read android:lStar where the framework has it: point them at their own lStar
find "$t/gen" -name R.java -exec sed -i -E \
  's/public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);/&\n    public static int ColorStateListItem_android_lStar=\2;/' {} +
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.belsator.vpn\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
rm -f "$t/stub-tls.p12"
keytool -genkeypair -keystore "$t/stub-tls.p12" -storetype PKCS12 -storepass stubpass -alias stub \
  -keyalg RSA -validity 30 -dname CN=updates.example -ext SAN=dns:updates.example,dns:mirror.example
