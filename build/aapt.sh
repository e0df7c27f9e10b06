#!/bin/bash
# Links the app's resources with the AARs' resources (Debian's aapt) into target/resources.ap_,
# generates R.java, puts the AARs' classes on the class path and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

# Framework resources of android-all 14 (aapt can't read 15's resources.arsc)
FW=$T/fw/android-14.apk
if [ ! -f "$FW" ]; then
    (cd "$T/fw" && rm -rf x && mkdir x && cd x && unzip -qo ../android-all-14.jar AndroidManifest.xml resources.arsc && zip -q ../android-14.apk AndroidManifest.xml resources.arsc)
fi

res_args=() packages=()
for f in "$T"/aar-files/*.aar; do
    d=$T/aars/$(basename "$f" .aar)
    [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$f" -d "$d"; }
done
for d in "$T"/aars/*/; do
    name=$(basename "$d")
    if [ -f "$d/classes.jar" ] && [ ! -f "$d/.unpacked" ]; then
        out=$T/classes
        [[ $name == monitor-* || $name == espresso-* ]] && out=$T/test-classes
        unzip -qo "$d/classes.jar" -d "$out"
        # aapt v1 rejects <id name="x"/> in values
        find "$d" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        touch "$d/.unpacked"
    fi
    [[ $name == monitor-* || $name == espresso-* ]] && continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res_args+=(-S "$d/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.tornevex.ketoscanmini
PROPS
