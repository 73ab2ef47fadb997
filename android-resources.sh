#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs that the dependency plugin copied to target/aars
# (their classes onto the class path) and compiles src/main/res with the AARs' res into R with aapt.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/aar-x $T/classes $T/test-classes $T/generated-sources/r
RES=(-S src/main/res)
PKGS=()
for dir in $T/aars/*; do
    out=$T/classes
    [ "$(basename $dir)" = test ] && out=$T/test-classes
    for aar in $dir/*.aar; do
        name=$(basename $aar .aar)
        x=$T/aar-x/$name
        mkdir -p $x
        unzip -qo $aar -d $x
        for jar in $x/classes.jar $x/libs/*.jar; do
            if [ -f $jar ]; then unzip -qo $jar -d $out; fi
        done
        # AndroidX resources clash with the support libraries' in aapt: their classes alone are used
        case $name in androidx.*) continue ;; esac
        [ -d $x/res ] && RES+=(-S $x/res)
        PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml | head -1))
    done
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${RES[@]}" \
    --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_
