#!/usr/bin/env python3
# Stand-in for the lighting controller on a serial port. It makes a pseudo-terminal pair, links
# the far end under the port name given (e.g. /dev/ttyUSB0) so that the program lists it, and
# prints the 32 levels of each packet (sync 0xC0, 0, then the levels) on one line.
import os
import pty
import signal
import sys
import tty

port = sys.argv[1]
master, slave = pty.openpty()
tty.setraw(slave)
if os.path.lexists(port):
   os.remove(port)
os.symlink(os.ttyname(slave), port)
signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))

# The slave end stays open here too, so the program closing and reopening the port twice a
# packet is not seen as end-of-file.
buf = b""
try:
   while True:
      buf += os.read(master, 1024)
      while len(buf) >= 34:
         if buf[0] == 0xC0 and buf[1] == 0:
            print(" ".join(str(b) for b in buf[2:34]), flush=True)
            buf = buf[34:]
         else:
            buf = buf[1:]
finally:
   os.remove(port)
