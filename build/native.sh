#!/bin/bash
# Builds OUTDIR/libcodecs.so from src/main/jni/codecs.c against Debian's FFmpeg and LAME, and
# links the library names CodecWrapper loads (Android build names) to Debian's real libraries,
# so the app's Java classes run on a plain JVM with -Djava.library.path=OUTDIR.
# Usage (from the repo root): build/native.sh OUTDIR
set -eu

out=${1:?usage: build/native.sh OUTDIR}
src=src/main/jni/codecs.c
mkdir -p "$out"

# JNI headers of the JDK in use.
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}

if [ ! "$out/libcodecs.so" -nt "$src" ]; then
    flags=$(pkg-config --cflags --libs libavformat libavcodec libavutil libswresample)
    gcc -shared -fPIC -O2 -Wall -o "$out/libcodecs.so" "$src" \
        -I"$jdk/include" -I"$jdk/include/linux" $flags -lmp3lame
fi

# lib<name>.so in OUTDIR -> the real file behind a library.
libdir=$(pkg-config --variable=libdir libavutil)
link() { ln -sfn "$(readlink -f "$2")" "$out/lib$1.so"; }
link mp3lame "$libdir/libmp3lame.so"
for name in avutil-54 avcodec-56 avfilter-5 avformat-56 swresample-1 swscale-3; do
    link "$name" "$libdir/lib${name%-*}.so"
done
link gnustl_shared "$(g++ -print-file-name=libstdc++.so.6)"
