#!/usr/bin/env bash
# Makes the certificate of the replacement backend for the app's https host names, and a trust
# store holding it, which the tests' JVM is pointed at. Argument: Maven's target folder.
set -euo pipefail
cd "$1"
[ -f backend-trust.p12 ] && exit 0
rm -f backend.p12 backend.cer
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend \
  -ext SAN=dns:messages-app.example,dns:messages.example,dns:messages-server.example,dns:app-backend.example,dns:localhost \
  -storetype PKCS12 -keystore backend.p12 -storepass changeit -keypass changeit
keytool -exportcert -alias backend -keystore backend.p12 -storepass changeit -file backend.cer
keytool -importcert -noprompt -alias backend -file backend.cer -storetype PKCS12 \
  -keystore backend-trust.p12 -storepass changeit
