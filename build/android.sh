#!/usr/bin/env bash
# Build helper, run by Maven before compiling (argument: the JDK's home).
# 1. Puts each AAR's classes.jar and libs/*.jar into target/classes, and makes its R class
#    from its R.txt (AAR jars hold no R classes).
# 2. Packages src/main/AndroidManifest.xml and src/main/res with Debian's aapt into
#    target/duo.apk, the resource apk that Robolectric reads.
# 3. Builds the native library sigl_mini_zkp_jni over libsodium into target/native.
set -euo pipefail
jdk=$1
target=$PWD/target
rm -rf "$target/aar" && mkdir -p "$target/aar/R" "$target/classes" "$target/native"
for aar in "$target"/aars/*.aar; do
  work=$target/aar/$(basename "$aar" .aar)
  mkdir -p "$work" && (cd "$work" && "$jdk/bin/jar" xf "$aar")
  for jar in "$work"/classes.jar "$work"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && "$jdk/bin/jar" xf "$jar")
  done
  [ -s "$work/R.txt" ] || continue
  package=$(grep -o 'package="[^"]*"' "$work/AndroidManifest.xml" | cut -d'"' -f2)
  mkdir -p "$target/aar/R/${package//.//}"
  { echo "package $package"; cat "$work/R.txt"; } > "$work/R.in"
done
# Newer AARs give their ids as 0x0: each resource name gets one id, the same in every R class.
awk -v root="$target/aar/R" '
  function finish() { if (type) print "}" > file; if (file) { print "}" > file; close(file) }; type = "" }
  FNR == 1 { finish(); dir = $2; gsub(/\./, "/", dir); file = root "/" dir "/R.java"
             print "package " $2 ";\npublic final class R {" > file; next }
  $2 != type { if (type) print "}" > file; type = $2; print "public static final class " type " {" > file }
  $1 == "int" && $2 != "styleable" { key = $2 " " $3; if (!(key in ids)) ids[key] = sprintf("0x%x", 2139095040 + n++)
                                     print "public static int " $3 " = " ids[key] ";" > file; next }
  { value = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", value); print "public static " $1 " " $3 " = " value ";" > file }
  END { finish() }' "$target"/aar/*/R.in
find "$target/aar/R" -name R.java > "$target/aar/R/sources"
"$jdk/bin/javac" -nowarn -d "$target/classes" @"$target/aar/R/sources"
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/duo.apk"
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o "$target/native/libsigl_mini_zkp_jni.so" \
  src/main/c/sigl_mini_zkp_jni.c -lsodium
