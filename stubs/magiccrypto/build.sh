#!/bin/bash
# Builds the MagicCryptoJni stand-in (magiccrypto_jni.c beside this file) as $1/libMagicCryptoJni.so,
# against the JDK's JNI headers and OpenSSL's libcrypto (Debian's libssl-dev).
set -e
out=${1:?output folder}
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$out/libMagicCryptoJni.so" "$(dirname "$0")/magiccrypto_jni.c" -lcrypto
