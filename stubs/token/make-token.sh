#!/bin/sh
# Stand-in for the smart card: makes a SoftHSM2 token in <dir> holding an RSA key and its
# certificate, issued by a self-made CA, with non-repudiation key usage and the fiscal code
# as "IT:" + code in the subject serialNumber (the 19-character form Credential.getFiscalCode cuts to 16).
# Usage: sh stubs/token/make-token.sh <dir> [PIN]   (needs softhsm2, openssl, opensc)
set -e
DIR=$(mkdir -p "$1" && cd "$1" && pwd); PIN=${2:-12345678}
MODULE=${MODULE:-/usr/lib/softhsm/libsofthsm2.so}
export SOFTHSM2_CONF="$DIR/softhsm2.conf"
rm -rf "$DIR/tokens"; mkdir "$DIR/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\n' "$DIR" > "$SOFTHSM2_CONF"
cd "$DIR"
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 3650 -subj "/C=IT/O=Test CA/CN=Test CA" \
  -addext basicConstraints=critical,CA:TRUE -addext keyUsage=critical,keyCertSign,cRLSign 2>/dev/null
openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out user.key 2>/dev/null
openssl req -new -key user.key -out user.csr \
  -subj "/C=IT/O=Test/SN=ROSSI/GN=MARIO/serialNumber=IT:RSSMRA80A01H501U/CN=ROSSI MARIO"
printf 'keyUsage=critical,nonRepudiation,digitalSignature\n' > user.ext
openssl x509 -req -in user.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days 365 -extfile user.ext -outform DER -out user.der 2>/dev/null
openssl x509 -in ca.pem -outform DER -out ca.der
softhsm2-util --init-token --free --label PKNET --pin "$PIN" --so-pin 87654321 >/dev/null
softhsm2-util --import user.key --token PKNET --label "ROSSI MARIO" --id 01 --pin "$PIN" >/dev/null
P11="pkcs11-tool --module $MODULE --token-label PKNET --login --pin $PIN"
$P11 --write-object user.der --type cert --id 01 --label "ROSSI MARIO" >/dev/null
$P11 --write-object ca.der --type cert --id 02 --label "Test CA" >/dev/null
rm -f ca.key user.key user.csr user.ext ca.srl
echo "SOFTHSM2_CONF=$SOFTHSM2_CONF"
echo "PIN=$PIN"
