#!/usr/bin/env bash
# Makes lib/android.jar (android.deps' classes, their R classes, Robolectric's test config) and lib/app.apk
# (resources, by Debian's aapt). Re-run when android.deps, res/ or the manifest change.
set -euo pipefail
cd "$(dirname "$0")"
L=$PWD/lib; rm -rf "$L"; mkdir -p "$L"/{dl,x,res,gen,cls}
# android.deps: group:artifact[,artifact...]:version[:jar], a flat list, each fetched alone.
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>t</groupId><artifactId>t</artifactId><version>1</version><dependencies>'
  while IFS=: read -r g as v t; do for a in ${as//,/ }; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done; done < android.deps
  echo '</dependencies></project>'; } > "$L/deps.xml"
mvn -q -f "$L/deps.xml" dependency:copy-dependencies -DoutputDirectory="$L/dl"
cp "$L"/dl/*.jar "$L/x/"
res=(); pkgs=()
for f in "$L"/dl/*.aar; do
  d=$L/res/$(basename "$f" .aar)
  unzip -q -o "$f" classes.jar 'res/*' R.txt AndroidManifest.xml -d "$d" 2>/dev/null || true
  if [ -f "$d/classes.jar" ]; then mv "$d/classes.jar" "$L/x/$(basename "$d").jar"; fi
  if [ -d "$d/res" ]; then
    # framework-res.apk is API 29: it has no lStar, and aapt 1 wants <item type="id">
    find "$d/res" -name '*.xml' -exec sed -i -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"/d' \
      -e 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$L/gen" -F "$L/app.apk"
rm "$L/gen/com/example/scanwich/R.java" # the checked-in R.java stands; res/values/public.xml keeps its ids
javac -nowarn -d "$L/cls" $(find "$L/gen" -name R.java)
cd "$L/cls"
for j in "$L"/x/*.jar; do unzip -q -o "$j" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' module-info.class 2>/dev/null; done
mkdir -p com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.example.scanwich\n' \
  "$L/app.apk" "$(dirname "$L")/src/main/AndroidManifest.xml" > com/android/tools/test_config.properties
jar cf "$L/android.jar" .
