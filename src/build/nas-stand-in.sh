#!/usr/bin/env bash
# Build step (called by pom.xml): readies the stand-in NAS of stubs/nas for tests and for runs by hand.
# Writes into <target>/nas: a key and self-signed certificate for the names the app's code contacts
# (kept once made), a trust store holding that certificate, a hosts file that points those names at
# this machine, and stand-in.sh, which starts the stand-in with them.
set -euo pipefail
target=$(realpath "$1"); classes=$2; classpath=$3; java=$4; pass=$5
dir=$target/nas; mkdir -p "$dir"
hosts="global.quickconnect.to global.quickconnect.cn localhost"
if [ ! -f "$dir/server.p12" ] || [ ! -f "$dir/truststore.p12" ]; then
  rm -f "$dir/server.p12" "$dir/truststore.p12" "$dir/server.crt"
  keytool -genkeypair -alias nas -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=NorroVel stand-in NAS" \
    -ext "SAN=dns:global.quickconnect.to,dns:global.quickconnect.cn,dns:localhost,ip:127.0.0.1" \
    -storetype PKCS12 -keystore "$dir/server.p12" -storepass "$pass" -noprompt 2>/dev/null
  keytool -exportcert -rfc -alias nas -keystore "$dir/server.p12" -storepass "$pass" -file "$dir/server.crt" 2>/dev/null
  keytool -importcert -alias nas -file "$dir/server.crt" -storetype PKCS12 -keystore "$dir/truststore.p12" \
    -storepass "$pass" -noprompt 2>/dev/null
fi
echo "127.0.0.1 $hosts" > "$dir/hosts"
cat > "$dir/stand-in.sh" <<SCRIPT
#!/usr/bin/env bash
# Starts the stand-in NAS (stubs/nas); arguments as NasStandIn.kt describes. Stop it with Ctrl-C or a TERM signal.
exec "$java" -cp "$classes:$classpath" com.norrovel.stubs.nas.NasStandIn --keystore "$dir/server.p12" --storepass "$pass" "\$@"
SCRIPT
chmod +x "$dir/stand-in.sh"
