#!/bin/sh
# Stand-in build: compiles each stubs/native/*.c (JNI) into target/native/lib<name>.so with gcc.
# Run by Maven (exec-maven-plugin, generate-sources) in the project dir.
set -eu
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p target/native
for c in stubs/native/*.c; do
  [ -f "$c" ] || continue
  name=$(basename "$c" .c)
  libs=""
  if grep -q '<openssl/' "$c"; then libs="-lcrypto"; fi
  gcc -shared -fPIC -O2 -Wall -I"$JH/include" -I"$JH/include/linux" -o "target/native/lib$name.so" "$c" $libs -lpthread
done
