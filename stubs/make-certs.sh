#!/bin/sh
# Makes the keystore of the web server's STAND-IN (stubs/CentralServer.java) and the
# certsstore.evg beside xmlsender.jar that trusts it.
#   sh stubs/make-certs.sh <stand-in keystore file> <folder of xmlsender.jar>
set -e
rm -f "$1" "$2/certsstore.evg"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=127.0.0.1 \
  -ext san=ip:127.0.0.1 -storetype PKCS12 -keystore "$1" -storepass stubpass
keytool -exportcert -rfc -alias stub -keystore "$1" -storepass stubpass -file "$1.cer"
keytool -importcert -noprompt -alias stub -file "$1.cer" -storetype JKS \
  -keystore "$2/certsstore.evg" -storepass stubpass
rm -f "$1.cer"
