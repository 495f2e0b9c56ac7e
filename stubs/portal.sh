#!/bin/bash
# Starts the portal stand-in (stubs/portal/PortalServer.java) on 127.0.0.1:443 unless one already runs.
# Makes, once per target/, a self-signed certificate for learning-portal.example, the trust store and
# the hosts file that surefire's argLine passes to the tests.
set -eu
cd "$(dirname "$0")/.."
D=target/portal
mkdir -p $D
if [ ! -f $D/server.p12 ]; then
    rm -f $D/truststore.p12
    keytool -genkeypair -alias portal -keyalg RSA -keysize 2048 -validity 3650 -dname CN=learning-portal.example \
        -ext SAN=dns:learning-portal.example -storetype PKCS12 -keystore $D/server.p12 -storepass changeit 2>/dev/null
    keytool -exportcert -rfc -alias portal -keystore $D/server.p12 -storepass changeit -file $D/portal.pem 2>/dev/null
    keytool -importcert -noprompt -alias portal -file $D/portal.pem -storetype PKCS12 \
        -keystore $D/truststore.p12 -storepass changeit >/dev/null 2>&1
    printf '127.0.0.1 learning-portal.example\n127.0.0.1 localhost\n' > $D/hosts
fi
up() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }
served() { keytool -printcert -sslserver 127.0.0.1:443 -rfc 2>/dev/null | sed -n '/BEGIN CERT/,/END CERT/p'; }
# A server whose target/portal was removed stops by itself within seconds.
for i in $(seq 3); do
    up || break
    if [ "$(served)" = "$(cat $D/portal.pem)" ]; then echo "portal stand-in already running"; exit 0; fi
    sleep 1
done
if up; then
    # Another checkout's stand-in holds the port: trust its certificate as well.
    served > $D/other.pem
    keytool -delete -alias other -keystore $D/truststore.p12 -storepass changeit >/dev/null 2>&1 || true
    keytool -importcert -noprompt -alias other -file $D/other.pem -keystore $D/truststore.p12 -storepass changeit >/dev/null 2>&1
    echo "portal stand-in of another checkout already running; its certificate is trusted"
    exit 0
fi
$(command -v setsid || true) nohup java stubs/portal/PortalServer.java $D </dev/null >$D/server.log 2>&1 &
for i in $(seq 60); do
    if up; then echo "portal stand-in started (log: $D/server.log)"; exit 0; fi
    sleep 0.5
done
cat $D/server.log >&2
echo "portal stand-in did not start" >&2
exit 1
