#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied to $1/aars on the class path ($1/classes) and makes
# R and the resource package (for Robolectric) from the project's res and theirs, with Debian's aapt.
set -e
target=$1
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=() packages=()
for aar in "$target"/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
manifest=$PWD/src/main/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M "$manifest" -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$target/resources.ap_" "$manifest" \
    > "$target/test-classes/com/android/tools/test_config.properties"
