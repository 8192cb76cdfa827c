#!/bin/bash
# Builds the stand-in native libraries (see transcoder.c, cpudetect.c) into <out>:
# libpgtranscoder.so and libpgtranscoderneon.so (one source: the app picks by CPU) and
# libpcpudetect.so. Needs gcc and the JDK's include/ (jni.h). Run by Maven (antrun, generate-sources).
set -euo pipefail
out=$1 java_home=$2
src=$(cd "$(dirname "$0")" && pwd)
# Maven may report a JRE inside the JDK
[ -f "$java_home/include/jni.h" ] || java_home=$(dirname "$java_home")
inc=(-I"$java_home/include" -I"$java_home/include/linux")
mkdir -p "$out"
build() { # <library> <source>: skipped while the library is newer than its source
  [ "$out/lib$1.so" -nt "$src/$2" ] || gcc -O2 -shared -fPIC "${inc[@]}" -o "$out/lib$1.so" "$src/$2"
}
build pgtranscoder transcoder.c
build pgtranscoderneon transcoder.c
build pcpudetect cpudetect.c
