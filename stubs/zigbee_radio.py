#!/usr/bin/env python3
"""Stand-in ZigBee radio on a pseudo-terminal (the program's ZigBee.devicePath).

usage: zigbee_radio.py LINK [NET_ID CHANNEL]
GETOPTS (23 A0) is answered with the config reply A2 00 00 <net_id> 01 01 01 06 01 01 02 00
<channel> 00 01; SETOPTS (23 FE, 16 bytes) takes the net id of byte 4 and the channel of byte 13;
FINISH (23 23) is taken silently. A data frame to node N (AA, length, 00, source, destination, data,
XOR) is answered with a frame from node N that carries the same data."""
import os
import sys

from serial_device import open_link

config = {"net_id": 1, "channel": 15}
buffer = b""


def xor(data):
    check = 0
    for b in data:
        check ^= b
    return check


def config_reply():
    return bytes([0xA2, 0, 0, config["net_id"], 1, 1, 1, 6, 1, 1, 2, 0, config["channel"], 0, 1])


def answer(master):
    """Takes each whole command or frame off the front of the buffer and answers it."""
    global buffer
    while buffer:
        if buffer[0] == 0x23:
            size = 16 if buffer[1:2] == b"\xfe" else 2
            if len(buffer) < size:
                return
            command, buffer = buffer[:size], buffer[size:]
            if command == b"\x23\xa0":
                os.write(master, config_reply())
            elif size == 16:
                config["net_id"], config["channel"] = command[4], command[13]
        elif buffer[0] == 0xAA:
            if len(buffer) < 2 or len(buffer) < buffer[1]:
                return
            frame, buffer = buffer[:buffer[1]], buffer[buffer[1]:]
            if len(frame) >= 8 and xor(frame[:-1]) == frame[-1]:
                reply = bytes([0xAA, len(frame), 0]) + frame[5:7] + b"\x00\x00" + frame[7:-1]
                os.write(master, reply + bytes([xor(reply)]))
        else:
            buffer = buffer[1:]


if __name__ == "__main__":
    if len(sys.argv) > 3:
        config["net_id"], config["channel"] = int(sys.argv[2]), int(sys.argv[3])
    master = open_link(sys.argv[1])
    while True:
        buffer += os.read(master, 4096)
        answer(master)
