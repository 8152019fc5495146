#!/usr/bin/env python3
"""Stand-in card reader on a pseudo-terminal (the program's Card.devicePath).

usage: card_reader.py LINK
For each card number (decimal) read from standard input it sends the frame that a reader of the
default model (Card.model 1) sends: 02, the number in 4 bytes (high first), the XOR of those 4
bytes, 03."""
import os
import sys

from serial_device import open_link


def frame(card):
    number = int(card).to_bytes(4, "big")
    check = number[0] ^ number[1] ^ number[2] ^ number[3]
    return b"\x02" + number + bytes([check]) + b"\x03"


if __name__ == "__main__":
    master = open_link(sys.argv[1])
    for line in sys.stdin:
        if line.strip():
            os.write(master, frame(line.strip()))
