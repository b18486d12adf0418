#!/bin/sh
# Makes the TSA key store: an RSA key with a self-signed certificate whose
# extended key usage is timeStamping, marked critical (RFC 3161, 2.3).
# Usage: make-keystore.sh [file] [password]
set -e
STORE=${1:-tsa.p12}
PASS=${2:-changeit}
rm -f "$STORE"
keytool -genkeypair -alias tsa -keyalg RSA -keysize 2048 -sigalg SHA256withRSA \
  -dname "CN=Test TSA" -validity 3650 -ext EKU:critical=timeStamping \
  -storetype PKCS12 -keystore "$STORE" -storepass "$PASS" -keypass "$PASS"
