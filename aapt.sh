#!/bin/bash
# The generate step. Maven copies the aars into $1/main (the app's support libraries) and $1/test
# (Robolectric's androidx.test monitor); each is unpacked into a folder of its name. Debian's aapt
# then makes R.java, for the app and for each support library, and the resource package that
# Robolectric reads ($2/resources.ap_); the libraries' classes join the app's in $2/classes, as
# they would in an APK.
set -e
aars=$1 out=$2
for aar in "$aars"/*/*.aar; do
    mkdir -p "${aar%.aar}" && (cd "${aar%.aar}" && jar xf "$aar")
done
res=() packages=()
mkdir -p "$out/classes"
for lib in "$aars"/main/*/; do
    [ -d "$lib/res" ] && res+=(-S "$lib/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml")")
    (cd "$out/classes" && jar xf "$lib/classes.jar")
done
rm -rf "$out/classes/META-INF"
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
