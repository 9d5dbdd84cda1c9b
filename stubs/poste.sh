#!/usr/bin/env bash
# Stand-in for the clinic's station (the "poste", a server outside this project): makes its own
# authority and a server certificate that the authority signs, serves the update APK over HTTPS at
# <address>/application/android.apk, and prints the attachment QR text, the APK's SHA-256 and size.
# Usage: stubs/poste.sh APK [PORT]   (PORT, else $POSTE_PORT, else 8443; on 127.0.0.1 only)
set -euo pipefail
apk=$(realpath "${1:?usage: stubs/poste.sh APK [PORT]}")
port=${2:-${POSTE_PORT:-8443}}
dossier=$(mktemp -d)
serveur=
fin() { [ -n "$serveur" ] && kill "$serveur" 2>/dev/null; rm -rf "$dossier"; }
trap fin EXIT
trap 'exit 0' INT TERM
cd "$dossier"

openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=Autorite du poste" \
    -keyout autorite.key -out autorite.crt 2>/dev/null
openssl req -newkey rsa:2048 -nodes -subj "/CN=localhost" -keyout poste.key -out poste.csr 2>/dev/null
printf 'subjectAltName=IP:127.0.0.1,DNS:localhost\n' > san.ext
openssl x509 -req -in poste.csr -CA autorite.crt -CAkey autorite.key -CAcreateserial -days 30 \
    -extfile san.ext -out poste.crt 2>/dev/null

mkdir -p www/application
cp "$apk" www/application/android.apk

base64url() { base64 -w0 | tr '+/' '-_'; }
adresse="https://127.0.0.1:$port"
autorite=$(openssl x509 -in autorite.crt -noout -pubkey | openssl pkey -pubin -outform DER | base64url)
lettres=ABCDEFGHIJKLMNOPQRSTUVWXYZ code=
for _ in 1 2 3; do code+=${lettres:RANDOM%26:1}; done
json=$(printf '{"adresses":["%s"],"code":"%s","invitation":"%s","cle_poste":"%s","autorite":"%s"}' \
    "$adresse" "$code" "$(openssl rand -hex 16)" "$(openssl rand -hex 32)" "$autorite")

echo "adresse : $adresse"
echo "qr : clinique-rattachement:v1:$(printf '%s' "$json" | base64url)"
echo "sha256 : $(sha256sum www/application/android.apk | cut -d' ' -f1)"
echo "octets : $(stat -c %s www/application/android.apk)"

cd www
openssl s_server -quiet -accept "127.0.0.1:$port" -cert ../poste.crt -key ../poste.key -WWW &
serveur=$!
wait "$serveur"
