#!/bin/bash
# README's start command: builds the app and the test classpath, then runs the host stand-in (standin.Host,
# spec/host.md) with the tests' system properties. Options: --loggers DIR --server DIR --printers NAME=MAC[,off];...
# --storage DIR --location LAT,LNG --script FILE.
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
T=$ROOT/target
mvn -B -q -f "$ROOT/pom.xml" test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$T/host.classpath"
CP=$T/test-classes:$T/classes:$(cat "$T/host.classpath")$(printf ':%s' "$T"/aar/*/classes.jar)
ALL=$(tr : '\n' < "$T/host.classpath" | grep /android-all/ | head -1)
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.offline=true -Drobolectric.dependency.dir="$(dirname "$ALL")" \
  --add-opens=java.base/java.io=ALL-UNNAMED -Djdk.net.hosts.file="$ROOT/src/test/hosts" \
  -Djavax.net.ssl.trustStore="$T/tls/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12 \
  -Dserver.keystore="$T/tls/server.p12" -cp "$CP" standin.Host "$@"
