#!/usr/bin/env bash
# Test keys for the stand-in instance controller service (stubs/), made with the JDK's keytool:
# a CA, a server key signed by it (SAN localhost, 127.0.0.1) and a client key signed by it, as
# JKS stores named by SSLCredentials' convention: server_keystore, server_trust_store,
# client_keystore, client_trust_store, all opened with the one password.
# not-yet-commons-ssl 0.3.9 reads no PKCS12 store of Java 17's keytool, hence JKS; and it loads the
# trust store as key material, so client_trust_store is a copy of client_keystore, whose key's
# chain carries the CA.
# Usage: make-keys.sh <directory> <password>
set -euo pipefail
dir=$1
pass=$2
mkdir -p "$dir"
cd "$dir"
rm -f ca.jks ca.pem ./*_keystore ./*_trust_store ./*.csr ./*.pem
kt() { local out; out=$(keytool "$@" -storepass "$pass" -noprompt 2>&1) || { echo "$out" >&2; return 1; }; }

kt -genkeypair -keystore ca.jks -storetype JKS -alias ca -dname CN=StandInCA -keyalg RSA -keysize 2048 \
    -validity 3650 -ext bc:c -keypass "$pass"
kt -exportcert -keystore ca.jks -alias ca -rfc -file ca.pem

for name in server client; do
    ext=()
    [ "$name" = server ] && ext=(-ext SAN=dns:localhost,ip:127.0.0.1)
    kt -genkeypair -keystore "${name}_keystore" -storetype JKS -alias "$name" -dname "CN=$name" \
        -keyalg RSA -keysize 2048 -validity 3650 -keypass "$pass"
    kt -certreq -keystore "${name}_keystore" -alias "$name" -file "$name.csr"
    kt -gencert -keystore ca.jks -alias ca -infile "$name.csr" -outfile "$name.pem" -rfc -validity 3650 "${ext[@]}"
    kt -importcert -keystore "${name}_keystore" -alias ca -file ca.pem
    kt -importcert -keystore "${name}_keystore" -alias "$name" -file "$name.pem"
done

kt -importcert -keystore server_trust_store -storetype JKS -alias ca -file ca.pem
cp client_keystore client_trust_store
rm -f ca.jks ./*.csr ./*.pem
