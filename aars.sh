#!/bin/sh
# Puts the AARs that Maven copied to <target>/aars on the class paths: unpacks each classes.jar
# and libs/*.jar into <target>/aar-classes, links the AARs' resources with Debian's aapt against
# framework-res, compiles their R classes there, and writes the test_config.properties that
# Robolectric reads to find the merged manifest and the resource apk.
# Usage: aars.sh <target> <test manifest>
set -e
target=$1
manifest=$2
cd "$target"
rm -rf aar-unpacked aar-classes aar-gen
mkdir -p aar-unpacked aar-classes aar-gen
res=""
packages=""
for aar in aars/*.aar; do
    dir=aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d aar-classes -x 'META-INF/MANIFEST.MF'
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 does not read aapt2's <id name="x"/> shorthand
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res="$res -S $dir/res"
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages${packages:+:}$package"
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$packages" -M "$manifest" \
    -I /usr/share/android-framework-res/framework-res.apk $res -J aar-gen -F aar-resources.apk
javac -nowarn -d aar-classes $(find aar-gen -name '*.java')
mkdir -p aar-classes/com/android/tools
cat > aar-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$(realpath "$manifest")
android_resource_apk=$(realpath aar-resources.apk)
PROPERTIES
