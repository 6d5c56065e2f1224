#!/usr/bin/env python3
"""Stand-in for a smart card in a reader: connects to a vpcd virtual reader (pcscd with Debian's
vsmartcard-vpcd; the first reader listens on 127.0.0.1:35963, the second on 35964), gives the ATR
it is started with and answers every command with 6D00 (instruction not supported).

    card.py CERES|V5|FOREIGN|<ATR in hex> [port]

The named ATRs are laid out as PCSCHelper.checkFNMT reads them: issuer in bytes 7-11, card model
in bytes 15-16 (0x0390 a CERES card, type 1; 0x0560 a type 5 card).
"""
import socket
import sys
import time

ATRS = {
    'CERES': '3B7F110000006A43455245530201000390039000',
    'V5': '3B7F110000006A43455245530201000560039000',
    'FOREIGN': '3B7F110000006A4F544845520201000390039000',
}


def read(sock, size):
    data = b''
    while len(data) < size:
        chunk = sock.recv(size - len(data))
        if not chunk:
            raise ConnectionError('reader closed')
        data += chunk
    return data


def serve(sock, atr):
    """vpcd sends length-prefixed messages: one byte is a control (4: give the ATR; 0, 1, 2:
    power off, power on, reset, which need no answer), more bytes are a command."""
    while True:
        message = read(sock, int.from_bytes(read(sock, 2), 'big'))
        if len(message) == 1:
            answer = atr if message[0] == 4 else None
        else:
            answer = bytes.fromhex('6D00')
        if answer is not None:
            sock.sendall(len(answer).to_bytes(2, 'big') + answer)


def main():
    atr = bytes.fromhex(ATRS.get(sys.argv[1], sys.argv[1]))
    port = int(sys.argv[2]) if len(sys.argv) > 2 else 35963
    while True:
        try:
            with socket.create_connection(('127.0.0.1', port)) as sock:
                serve(sock, atr)
        except OSError:
            time.sleep(0.5)


if __name__ == '__main__':
    main()
