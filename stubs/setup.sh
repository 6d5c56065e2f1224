#!/usr/bin/env bash
# Sets up the stand-ins for what these machines lack (run as root; it can run again):
#  - the card's PKCS#11 library: stubs/pkcs11-fnmt.c on SoftHSM2, at /usr/lib/libpkcs11-fnmt.so;
#  - a SoftHSM token in its own folder, /var/lib/gestor-softhsm (label TARJETA, user PIN 1234),
#    and beside it an empty one (empty/softhsm2.conf) that holds no initialised token;
#  - the reader and card: pcscd with vsmartcard-vpcd, and stubs/card.py as a CERES card in the
#    first reader.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
home=/var/lib/gestor-softhsm

export DEBIAN_FRONTEND=noninteractive
apt-get update -qq
apt-get install -y -qq --no-install-recommends softhsm2 pcscd vsmartcard-vpcd libp11-kit-dev gcc \
    libc6-dev lsb-release python3 procps >/dev/null

gcc -shared -fPIC -O2 -I/usr/include/p11-kit-1 -DSOFTHSM_LIBRARY='"/usr/lib/softhsm/libsofthsm2.so"' \
    -DSTUB_CONF="\"$home/softhsm2.conf\"" -o /usr/lib/libpkcs11-fnmt.so "$here/pkcs11-fnmt.c" -ldl
# PCSCHelper's Debian branch leaves the JDK its own lookup when this file exists.
ln -sf "$(ls /usr/lib/*-linux-gnu/libpcsclite.so.1 | head -n 1)" /usr/lib/libpcsclite.so.1

for dir in "$home" "$home/empty"; do
    mkdir -p "$dir/tokens"
    printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" \
        > "$dir/softhsm2.conf"
done
if ! SOFTHSM2_CONF="$home/softhsm2.conf" softhsm2-util --show-slots | grep -q 'Label: *TARJETA'; then
    SOFTHSM2_CONF="$home/softhsm2.conf" softhsm2-util --init-token --free --label TARJETA \
        --so-pin 12345678 --pin 1234 >/dev/null
fi

pgrep -x pcscd >/dev/null || pcscd
pkill -f "$here/card.py" || true
nohup /usr/bin/python3 "$here/card.py" CERES 35963 >/dev/null 2>&1 &
