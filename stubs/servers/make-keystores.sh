#!/bin/sh
# Stand-in key material, made with keytool: a local CA, the certificate of the stand-in servers
# (localhost, 127.0.0.1) signed by it, and the program's client key signed by it.
#   src/main/resources/com/obrivik/keystores/dq-ca-truststore.jks     CA certificate (the program trusts it)
#   src/main/resources/com/obrivik/keystores/dq-obrivik-keystore.jks  client key "dq-obrivik" with its chain
#   src/main/resources/com/obrivik/keystores/dq-obrivik1-keystore.jks older client certificate "dq-obrivik"
#   stubs/servers/localhost.jks                                       server key "server" and the CA certificate
# The program's stores use the password written in UpdateUtils; the stand-in store uses "stand-in".
# The certificates run from 2020-01-01 for 9000 days. Run from the project root; it replaces all four files.
set -e
P='<KEYSTORE_PASSWORD>'
S=stand-in
K=src/main/resources/com/obrivik/keystores
T=$(mktemp -d)
rm -f $K/dq-ca-truststore.jks $K/dq-obrivik-keystore.jks $K/dq-obrivik1-keystore.jks stubs/servers/localhost.jks
mkdir -p $K
kt() { keytool -noprompt "$@"; }
kt -genkeypair -keystore $T/ca.jks -storepass $S -keypass $S -alias ca -keyalg RSA -keysize 2048 -startdate 2020/01/01 -validity 9000 \
   -dname "CN=ObriVik stand-in CA" -ext bc:c
kt -exportcert -keystore $T/ca.jks -storepass $S -alias ca -rfc -file $T/ca.pem
# server
kt -genkeypair -keystore stubs/servers/localhost.jks -storepass $S -keypass $S -alias server -keyalg RSA -keysize 2048 \
   -startdate 2020/01/01 -validity 9000 -dname "CN=localhost"
kt -certreq -keystore stubs/servers/localhost.jks -storepass $S -alias server -file $T/server.csr
kt -gencert -keystore $T/ca.jks -storepass $S -alias ca -infile $T/server.csr -outfile $T/server.pem -rfc -startdate 2020/01/01 -validity 9000 \
   -ext san=dns:localhost,ip:127.0.0.1 -ext eku=serverAuth
kt -importcert -keystore stubs/servers/localhost.jks -storepass $S -alias ca -file $T/ca.pem
kt -importcert -keystore stubs/servers/localhost.jks -storepass $S -alias server -file $T/server.pem
# program: trust store and client key
kt -importcert -keystore $K/dq-ca-truststore.jks -storetype JKS -storepass "$P" -alias ca -file $T/ca.pem
kt -genkeypair -keystore $K/dq-obrivik-keystore.jks -storetype JKS -storepass "$P" -keypass "$P" -alias dq-obrivik \
   -keyalg RSA -keysize 2048 -startdate 2020/01/01 -validity 9000 -dname "CN=ObriVik client"
kt -certreq -keystore $K/dq-obrivik-keystore.jks -storepass "$P" -alias dq-obrivik -file $T/client.csr
kt -gencert -keystore $T/ca.jks -storepass $S -alias ca -infile $T/client.csr -outfile $T/client.pem -rfc -startdate 2020/01/01 -validity 9000 \
   -ext eku=clientAuth
kt -importcert -keystore $K/dq-obrivik-keystore.jks -storepass "$P" -alias ca -file $T/ca.pem
kt -importcert -keystore $K/dq-obrivik-keystore.jks -storepass "$P" -keypass "$P" -alias dq-obrivik -file $T/client.pem
kt -delete -keystore $K/dq-obrivik-keystore.jks -storepass "$P" -alias ca
# older client certificate, self-signed
kt -genkeypair -keystore $T/old.jks -storepass $S -keypass $S -alias old -keyalg RSA -keysize 2048 -startdate 2020/01/01 -validity 9000 \
   -dname "CN=ObriVik client (older)"
kt -exportcert -keystore $T/old.jks -storepass $S -alias old -rfc -file $T/old.pem
kt -importcert -keystore $K/dq-obrivik1-keystore.jks -storetype JKS -storepass "$P" -alias dq-obrivik -file $T/old.pem
rm -rf $T
