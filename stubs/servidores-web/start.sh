#!/usr/bin/env bash
# Sobe servidores.py: o sistema web da escola (http://127.0.0.1:18480), o servidor de contratos
# (porta 80) e a API Actuar (https, porta 443). Aponta servidor-contratos.example, www.google.com.br
# e api.actuar.com para 127.0.0.1 em /etc/hosts e gera o certificado de api.actuar.com e o
# truststore que a JVM usa (os cacerts do JDK mais esse certificado):
#   -Djavax.net.ssl.trustStore=/var/lib/alvevio-stubs/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
# Pode rodar de novo.
set -euo pipefail
cd "$(dirname "$0")"
DIR=/var/lib/alvevio-stubs
for h in servidor-contratos.example www.google.com.br api.actuar.com; do
	grep -q " $h\$" /etc/hosts || echo "127.0.0.1 $h" >> /etc/hosts
done
if ! command -v openssl >/dev/null; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq openssl >/dev/null
fi
mkdir -p "$DIR"
if [ ! -s "$DIR/truststore.p12" ]; then
	JDK=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25* | head -1)}
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=api.actuar.com \
		-addext subjectAltName=DNS:api.actuar.com -keyout "$DIR/actuar.key" -out "$DIR/actuar.pem" 2>/dev/null
	cp "$JDK/lib/security/cacerts" "$DIR/truststore.tmp"
	"$JDK/bin/keytool" -importcert -noprompt -alias api.actuar.com -file "$DIR/actuar.pem" \
		-keystore "$DIR/truststore.tmp" -storepass changeit >/dev/null 2>&1
	mv "$DIR/truststore.tmp" "$DIR/truststore.p12"
fi
no_ar() { for p in 18480 80 443; do (exec 3<>/dev/tcp/127.0.0.1/$p) 2>/dev/null || return 1; done; }
no_ar && exit 0
setsid nohup python3 servidores.py "$DIR/actuar.pem" "$DIR/actuar.key" >/tmp/servidores-web.log 2>&1 < /dev/null &
for _ in $(seq 20); do no_ar && echo "servidores-web: no ar" && exit 0; sleep 0.5; done
echo "servidores-web: não subiu" >&2; exit 1
