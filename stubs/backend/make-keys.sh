#!/usr/bin/env bash
# Makes the backend stand-in's key pair (named for every host in ./hosts) and the trust store with
# which the app's JVM trusts it, in the folder given. Nothing here is committed.
set -euo pipefail
dir=$1
here=$(cd "$(dirname "$0")" && pwd)
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
san=$(awk '!/^#/ {for (i = 2; i <= NF; i++) printf "dns:%s,", $i}' "$here/hosts")ip:127.0.0.1
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=tracking.example \
  -ext "SAN=$san" -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias backend -keystore "$dir/server.p12" -storepass changeit -file "$dir/backend.pem"
keytool -importcert -noprompt -alias backend -file "$dir/backend.pem" -keystore "$dir/truststore.p12" \
  -storetype PKCS12 -storepass changeit
