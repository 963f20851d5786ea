#!/bin/sh
# Starts Prosody (Debian's package) on 127.0.0.1:5222 for the runs and tests, unless it runs:
# the virtual host im.chat-service.example with a certificate made here and trusted through
# target/xmpp/truststore.p12, and the accounts that the runs use: the app's login for the
# ANDROID_ID the runs give (imtap_a1b2c3d4e5f60718) and "kitchen", who sends the order alerts.
set -e
cd "$(dirname "$0")/.."
DIR="$PWD/target/xmpp"
CFG="$DIR/prosody.cfg.lua"
mkdir -p "$DIR/data"
if [ ! -f "$DIR/truststore.p12" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=im.chat-service.example" \
    -addext "subjectAltName=DNS:im.chat-service.example" -keyout "$DIR/im.key" -out "$DIR/im.crt" 2>/dev/null
  keytool -importcert -noprompt -alias im -file "$DIR/im.crt" -keystore "$DIR/truststore.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null
fi
sed "s|@DIR@|$DIR|g" xmpp/prosody.cfg.lua > "$CFG"
if ! prosodyctl --config "$CFG" status >/dev/null 2>&1; then
  prosodyctl --config "$CFG" start
fi
prosodyctl --config "$CFG" register imtap_a1b2c3d4e5f60718 im.chat-service.example imtap_a1b2c3d4e5f60718
prosodyctl --config "$CFG" register kitchen im.chat-service.example kitchen
