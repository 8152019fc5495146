"""Shared by the serial stand-ins: a pseudo-terminal whose other end the program opens as its
serial port. The link given on the command line is made to point at that end."""
import os
import pty
import sys
import tty


def open_link(link):
    """Opens a pseudo-terminal, points link at its serial end and returns the master's fd."""
    master, slave = pty.openpty()
    # Raw at this end too; the slave stays open here so that the master never reads EIO while
    # the program has the port closed.
    tty.setraw(slave)
    tty.setraw(master)
    if os.path.lexists(link):
        os.remove(link)
    os.symlink(os.ttyname(slave), link)
    print(os.ttyname(slave), flush=True)
    return master


