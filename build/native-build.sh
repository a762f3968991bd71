#!/bin/sh
# Builds the app's JNI glue (src/main/c) for this machine into target/native/libfrittenfax.so,
# against Debian's libspandsp-dev and libtiff-dev. Run by Maven; $1 is the JDK (java.home).
set -e
cd "$(dirname "$0")/.."
jdk="$1"
out=target/native/libfrittenfax.so
mkdir -p target/native
# Only when a source changed.
if [ -f "$out" ] && [ -z "$(find src/main/c -newer "$out" -type f)" ]; then exit 0; fi
gcc -shared -fPIC -O2 -Wall -o "$out" src/main/c/*.c \
  -I"$jdk/include" -I"$jdk/include/linux" -lspandsp -ltiff
