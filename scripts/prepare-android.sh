#!/usr/bin/env bash
# The Android part of the Maven build, run by maven-antrun-plugin in generate-sources:
#  1. unpacks each AAR that maven-dependency-plugin copied into target/aar, and puts the classes of its
#     classes.jar into target/classes, so that they are on the compile and test class paths;
#  2. compiles src/main/res with every library's res/ through Debian's aapt against framework-res.apk,
#     writing R.java for the app and each library package into target/generated-sources/r, and the
#     packaged resources into target/resources.ap_;
#  3. writes the test_config.properties through which Robolectric finds the manifest and resources.
# Usage: prepare-android.sh <project dir> <target dir>
set -euo pipefail
project=$(cd "$1" && pwd)
target=$(mkdir -p "$2" && cd "$2" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] ||
    { echo "prepare-android.sh: needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2; exit 1; }

mkdir -p "$target/classes" "$target/aar-res" "$target/generated-sources/r"
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" "$target/aar-res/$name"
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        if [ -f "$dir/classes.jar" ]; then (cd "$target/classes" && jar xf "$dir/classes.jar"); fi
        # aapt 1 does not know the <id name=".."/> tag that AAPT2-era libraries write.
        if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            cp -r "$dir/res" "$target/aar-res/$name"
            find "$target/aar-res/$name" -name '*.xml' -path '*/values*' \
                -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        fi
    fi
done
# android-about-page 1.2.4 is built against the old support library: its classes get the AndroidX
# names, as Gradle's Jetifier would give them.
about="$target/classes/mehdi/sakout/aboutpage"
if grep -rq "android/support" "$about" 2>/dev/null; then java "$project/scripts/Jetify.java" "$about"; fi

# aapt 1 gives the first -S the priority: the app first, then the libraries that build on others.
order="android-about-page exoplayer-ui fab preference material play-services-auth play-services-base
play-services-basement firebase-messaging appcompat appcompat-resources drawee constraintlayout cardview
viewpager2 recyclerview coordinatorlayout transition fragment media work-runtime startup-runtime
lifecycle-viewmodel core"
res_args=(-S "$project/src/main/res")
packages=()
add_library() {
    res_args+=(-S "$1")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$target/aar/$(basename "$1")/AndroidManifest.xml" | head -n 1)")
}
for lib in $order; do
    for res in "$target"/aar-res/"$lib"-[0-9]*; do [ -d "$res" ] && add_library "$res"; done
done
for res in "$target"/aar-res/*; do
    lib=$(basename "$res" | sed -E 's/-[0-9][^-]*$//')
    case " $(echo $order) " in *" $lib "*) ;; *) add_library "$res" ;; esac
done

aapt package -f -m --auto-add-overlay \
    -M "$project/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$project/src/main/AndroidManifest.xml
android_merged_resources=$project/src/main/res
android_merged_assets=$project/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.pelritia.unitejnv
EOF
