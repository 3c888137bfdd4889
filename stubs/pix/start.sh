#!/usr/bin/env bash
# Compila o stand-in Pix.java em Programs/pix.jar (a pasta de trabalho do programa; os testes a copiam
# para target/run/Programs). Seguro para rodar de novo.
set -euo pipefail
cd "$(dirname "$0")"
JDK=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25* | head -1)}
tmp=$(mktemp -d)
"$JDK/bin/javac" --release 11 -d "$tmp" Pix.java
"$JDK/bin/jar" cfe ../../Programs/pix.jar Pix -C "$tmp" .
rm -rf "$tmp"
echo "pix: Programs/pix.jar pronto"
