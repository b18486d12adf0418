#!/bin/sh
# Builds the replacement token wrapper: sh stubs/native/build.sh <output dir> -> <output dir>/libselrarex.so
set -e
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$1"
gcc -shared -fPIC -O2 -Wall -I"$JH/include" -I"$JH/include/linux" -o "$1/libselrarex.so" "$(dirname "$0")/selrarex.c" -ldl
