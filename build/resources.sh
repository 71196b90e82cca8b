#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): unpacks the AARs that the dependency plugin copied
# into target/aar (app) and target/aar-test (tests only), puts their classes on the class paths, and
# makes R and the resources apk that Robolectric loads with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
res=()
packages=()
unpack() { # aar, folder its classes go to
    local dir=${1%.aar}
    rm -rf "$dir"
    unzip -q -o "$1" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$2"; fi
}
for aar in target/aar/*.aar; do
    unpack "$aar" target/classes
    dir=${aar%.aar}
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for aar in target/aar-test/*.aar; do
    unpack "$aar" target/test-classes
done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
# R of the app and of every library package, from the app's own resources.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res[@]}" -J target/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The resources of the test build: src/test/res overrides the addresses of the video site, as a
# debug build type would, so that runs reach the stand-in on this machine.
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/test/res -S src/main/res "${res[@]}" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=myt.power
PROPS
