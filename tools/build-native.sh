#!/bin/sh
# Builds the JNI stand-in stubs/native/hev-socks5-tunnel.c into OUT_DIR/libhev-socks5-tunnel.so
# with the machine's gcc (any arch); JAVA_HOME defaults to the running JDK's.
# Usage: tools/build-native.sh BASEDIR OUT_DIR
set -e
base=$1; out=$2
home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
gcc -shared -fPIC -O2 -I"$home/include" -I"$home/include/linux" \
    -o "$out/libhev-socks5-tunnel.so" "$base/stubs/native/hev-socks5-tunnel.c"
