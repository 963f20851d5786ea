-- Prosody for the runs and tests: XMPP on 127.0.0.1:5222 only, TLS required, for the app's
-- domain im.chat-service.example. xmpp/start.sh fills in @DIR@ (target/xmpp).
run_as_root = true
pidfile = "@DIR@/prosody.pid"
data_path = "@DIR@/data"
certificates = "@DIR@"
log = { info = "@DIR@/prosody.log"; error = "@DIR@/prosody.err" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = true
allow_registration = false
authentication = "internal_hashed"
modules_enabled = { "roster"; "saslauth"; "tls"; "disco"; "ping"; "posix" }
modules_disabled = { "s2s" }

VirtualHost "im.chat-service.example"
    ssl = { key = "@DIR@/im.key"; certificate = "@DIR@/im.crt" }
