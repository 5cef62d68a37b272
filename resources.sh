#!/usr/bin/env bash
# Resource step of the Maven build: unpacks the AARs that Maven copied to target/aar, puts their classes
# in target/classes, links the app's res with theirs (Debian's aapt) into target/resources.ap_ for
# Robolectric, and compiles the R classes of the library packages (the committed ones stay).
set -eu
cd "$(dirname "$0")"
rm -rf target/aars target/r && mkdir -p target/aars target/r target/classes
res=() packages=()
for aar in target/aar/*.aar; do
  dir=target/aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  [ -d "$dir/res" ] || continue
  find "$dir/res" -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J target/r -F target/resources.ap_
for r in $(cd target/r && find . -name R.java); do
  [ ! -f "src/main/java/$r" ] || rm "target/r/$r"
done
javac -nowarn -d target/classes $(find target/r -name R.java)
