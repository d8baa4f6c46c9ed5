#!/bin/sh
# Starts the program as a user runs it: the proxy stand-in on 127.0.0.1:$PROXY_PORT (default 8099),
# then MicroEmulator with the stand-ins' --impl and the Browser MIDlet, under xvfb-run when no
# display is set. The phone's files are in ./phone. Leaving the browser ends both.
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(cat target/classpath.txt)
PORT=${PROXY_PORT:-8099}
java -Dproxy.files=phone -cp "$CP" proxy.ProxyServer "$PORT" &
PROXY=$!
trap 'kill $PROXY' EXIT
X=
[ -n "$DISPLAY" ] || X="xvfb-run -a"
$X java -Dphone.root=phone -Dphone.sms=phone/sms.txt -Dbrowser.server=http://127.0.0.1:$PORT/ \
  -cp "$CP" org.microemu.app.Main --usesystemclassloader --quit --impl phone.PhoneImplementation Browser
