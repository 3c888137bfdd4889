#!/usr/bin/env bash
# Sobe o substituto do servidor central do WebSocket (central.py) em ws://127.0.0.1:8770/,
# com a porta de controle em http://127.0.0.1:8771/. Pode rodar de novo.
cd "$(dirname "$0")"
no_ar() { (exec 3<>/dev/tcp/127.0.0.1/8771) 2>/dev/null; }
no_ar && exit 0
setsid nohup python3 central.py 8770 8771 >/tmp/central-ws.log 2>&1 < /dev/null &
for _ in $(seq 20); do no_ar && exit 0; sleep 0.5; done
echo "central-ws: não subiu" >&2; exit 1
