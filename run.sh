#!/bin/sh
# Starts the program as a user runs it: the proxy stand-in on 127.0.0.1:$PROXY_PORT (default 8099),
# then MicroEmulator with the stand-ins' --impl and the Browser MIDlet, under xvfb-run when no
# display is set. The phone's files are in ./phone. Leaving the browser ends both. The proxy's search
# engines (PROXY_SEARCH) are those of the packed defaults (tools/pack_resources.py), in their order.
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(cat target/classpath.txt)
PORT=${PROXY_PORT:-8099}
SEARCH=${PROXY_SEARCH:-http://127.0.0.1:8000/?q=%s http://yandex.ru/yandsearch?text=%s http://www.google.com/search?q=%s}
java -Dproxy.files=phone "-Dproxy.search=$SEARCH" -cp "$CP" proxy.ProxyServer "$PORT" &
PROXY=$!
trap 'kill $PROXY' EXIT
X=
[ -n "$DISPLAY" ] || X="xvfb-run -a"
$X java -Dphone.root=phone -Dphone.sms=phone/sms.txt -Dbrowser.server=http://127.0.0.1:$PORT/ \
  -cp "$CP" org.microemu.app.Main --usesystemclassloader --quit --impl phone.PhoneImplementation Browser
