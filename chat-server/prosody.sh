#!/bin/bash
# Runs the chat server (Debian's prosody) with the project's configuration; what it writes goes to
# $SELTAVIA_PROSODY_DIR (default target/prosody).
#   start                          makes the certificate (and the tests' truststore) once, starts prosody
#   stop                           stops it
#   register <user> <domain> <pw>  creates a chat account (the backend stand-in runs this, see SELTAVIA_PROSODYCTL)
#   node <name>                    creates a pubsub node on pubsub.<domain> that any user may publish to
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
export SELTAVIA_PROSODY_DIR=${SELTAVIA_PROSODY_DIR:-$ROOT/target/prosody}
RUN=$SELTAVIA_PROSODY_DIR
ctl() { prosodyctl --config "$ROOT/chat-server/prosody.cfg.lua" "$@"; }

case "$1" in
start)
  mkdir -p "$RUN"
  if [ ! -f "$RUN/truststore.p12" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=messaging.example \
      -addext subjectAltName=DNS:messaging.example \
      -keyout "$RUN/messaging.example.key" -out "$RUN/messaging.example.crt" 2>/dev/null
    keytool -importcert -noprompt -alias messaging.example -file "$RUN/messaging.example.crt" \
      -keystore "$RUN/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
  fi
  # a fresh server each start: the backend stand-in, which makes the accounts, keeps its state in memory
  ctl status >/dev/null 2>&1 || { rm -rf "$RUN/data"; mkdir -p "$RUN/data"; ctl start >/dev/null; }
  for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0; sleep 0.2; done
  echo "prosody did not start, see $RUN/prosody.log" >&2; exit 1;;
stop)
  ctl stop >/dev/null;;
register)
  ctl register "$2" "$3" "$4";;
node)
  ctl shell "> local ok, err = prosody.hosts['pubsub.messaging.example'].modules.pubsub.service:create('$2', true, {publish_model = 'open'}); return ok or err == 'conflict', err" >/dev/null;;
*)
  echo "usage: $0 start|stop|register <user> <domain> <password>|node <name>" >&2; exit 2;;
esac
