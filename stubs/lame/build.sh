#!/usr/bin/env bash
# Builds the JNI glue of the voice encoder (mp3lame_jni.c) as target/native/libmp3lame.so, the
# "mp3lame" library LameActivity loads; the tests find it through -Djava.library.path=target/native.
# Needs gcc, a JDK (jni.h) and Debian's libmp3lame-dev.
set -eu
cd "$(dirname "$0")/../.."
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p target/native
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o target/native/libmp3lame.so stubs/lame/mp3lame_jni.c -lmp3lame
