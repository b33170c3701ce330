-- The chat server (Debian's prosody 0.12, with prosody-modules for mod_privacy_lists), run by chat-server/prosody.sh.
-- Everything it writes (accounts, offline messages, pubsub nodes, pid, log, certificate) goes under
-- $SELTAVIA_PROSODY_DIR, which the script sets.
local run = ENV_SELTAVIA_PROSODY_DIR

run_as_root = true -- the build machine runs as root; prosody refuses root otherwise
pidfile = run .. "/prosody.pid"
data_path = run .. "/data"
log = { info = run .. "/prosody.log" }
certificates = run -- messaging.example.crt and .key, made by the script

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = true -- the app sets SecurityMode.required
authentication = "internal_hashed"

modules_enabled = {
	"roster"; "saslauth"; "tls"; "disco"; "ping"; "posix";
	"privacy_lists"; -- prosody-modules: the app's PrivacyListManager
	"offline"; -- messages to a user who is away wait for them
	"admin_shell"; -- `prosody.sh node` makes pubsub nodes through it
}
modules_disabled = { "s2s" }

VirtualHost "messaging.example"

-- PubSubManager's default service, "pubsub." + the chat domain; nodes are made by `prosody.sh node`
Component "pubsub.messaging.example" "pubsub"
