#!/usr/bin/env bash
# Test build: a new key and self-signed certificate for every host name of stubs/hosts, in the PKCS12 store that the
# test JVM trusts (-Djavax.net.ssl.trustStore in the pom) and that the backend stand-in serves TLS with.
# Argument: the Java home whose keytool to use.
set -euo pipefail
cd "$(dirname "$0")/.."
store=target/backend-stand-in.p12
names=$(awk '!/^#/ && NF { printf "%sdns:%s", sep, $2; sep = "," }' stubs/hosts)
mkdir -p target
rm -f "$store"
"$1/bin/keytool" -genkeypair -alias backend -keyalg EC -dname "CN=backend stand-in" -ext "SAN=$names" \
  -validity 30 -storetype PKCS12 -keystore "$store" -storepass stand-in
