#!/usr/bin/env bash
# Builds the native player stand-ins (stubs/native) with gcc and the JDK's JNI headers into
# target/native (surefire's java.library.path), under the names NativeTester loads under
# Robolectric (ABI armeabi-v7a, API 35): zoneutils and zoneplayer[-neon]-high, with "-neon" where
# the compiler targets NEON, as NativeTester.isNeon then answers.
set -euo pipefail
cd "${1:-.}"
jdk=${2:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
out=target/native
mkdir -p $out
neon=
[[ $(gcc -dM -E - </dev/null) == *__ARM_NEON* ]] && neon=-neon
build() { gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib$1.so" "stubs/native/$2.c" -lpthread; }
build zoneutils zoneutils
build "zoneplayer$neon-high" zoneplayer
