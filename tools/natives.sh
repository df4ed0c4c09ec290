#!/usr/bin/env bash
# Builds the native stand-ins under stubs/native into target/native (on java.library.path).
set -euo pipefail
cd "$(dirname "$0")/.."
jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
out=target/native
mkdir -p "$out"
cc() { gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$out/lib$1.so" "stubs/native/$2"; }
cc RTMPPublisher publisher.c
cc streaming streaming.c
cc openh264jni openh264jni.c
cc motiondetection motiondetection.c
cc c++_shared empty.c
cc openh264 empty.c
