#!/usr/bin/env bash
# Turns the AARs that Maven copied into target/aar into what javac and Robolectric read:
# their classes into target/classes, and their resources with the app's, through Debian's aapt,
# into ru.gtrf.R, each library's R and one resource apk, named in Robolectric's test_config.
set -euo pipefail
shopt -s nullglob
target=$1
aars=$target/aar
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

for file in "$aars"/*.aar; do
  rm -rf "${file%.aar}" && unzip -qo "$file" -d "${file%.aar}"
done

# support-compat first, so that androidx.core, unpacked after it, wins the classes both hold
for aar in "$aars"/support-compat-*/ $(ls -d "$aars"/*/ | grep -v /support-compat-); do
  unzip -qo "$aar/classes.jar" -d "$target/classes"
  for jar in "$aar"/libs/*.jar; do unzip -qo "$jar" -d "$target/classes"; done
done

res=() packages=()
for aar in "$aars"/*/; do
  if [ -d "$aar/res" ]; then res+=(-S "$aar/res"); fi
  if [ -s "$aar/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ru.gtrf
EOF
