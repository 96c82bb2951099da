#!/usr/bin/env python3
"""Stand-in for the GRemotePro server on a PC (a host program that can't be had here).

It speaks the app's side of the protocol on port 5656: it answers the search query and the
"auto" query by UDP, takes TCP connections from IP profiles, logs clients in (with an optional
password, checked against the hash the app computes), keeps a small playlist whose player
state the app's commands change, and prints every frame it receives, keys and text included.

    python3 stubs/pcserver.py [--bind ADDR] [--name NAME] [--mac MAC] [--password PW] [--auto] [--demo]
"""
import argparse, os, signal, socket, threading, time

PORT = 5656
PLAYLIST = [("Stand-in Band - First Song", 185), ("Stand-in Band - Second Song", 242),
            ("Other Artist - Third Song", 201)]
COMMANDS = {3: "play", 4: "pause", 5: "start player", 6: "close player", 7: "next", 8: "previous", 9: "stop"}


def hashed_pass(key, password):
    """The hash GComm.GenerateHashedPass computes over the start-hash frame (key[0] is the frame id)."""
    res = bytearray(32)
    pw = [b - 256 if b > 127 else b for b in password.encode()]
    if not pw:
        return bytes(res)
    k, inc = 0, 1
    for i in range(32):
        tmp = (key[i + 1] & 0xff) + pw[k]
        res[i] = (int(tmp - 31 * int(tmp / 31)) * pw[k]) & 0xff  # Java's % truncates toward zero
        k += inc
        if k >= len(pw) or k < 0:
            inc = -inc
            k += inc
    return bytes(res)


class Player:
    def __init__(self):
        self.running, self.state, self.index, self.volume = True, "playing", 0, 50
        self.started, self.pos = time.time(), 0

    def position(self):
        if self.state != "playing":
            return self.pos
        while self.pos + time.time() - self.started >= PLAYLIST[self.index][1]:  # on to the next track
            self.started += PLAYLIST[self.index][1] - self.pos
            self.index, self.pos = (self.index + 1) % len(PLAYLIST), 0
        return self.pos + int(time.time() - self.started)

    def command(self, cmd):
        self.pos = self.position()
        if cmd == 5:
            self.running, self.state = True, "stopped"
        elif cmd == 6:
            self.running = False
        elif not self.running:
            return
        elif cmd == 3:
            self.state = "playing"
        elif cmd == 4:
            self.state = "paused"
        elif cmd == 9:
            self.state, self.pos = "stopped", 0
        elif cmd in (7, 8):
            self.index = (self.index + (1 if cmd == 7 else -1)) % len(PLAYLIST)
            self.pos = 0
        self.started = time.time()

    def title(self):
        if not self.running:
            return "Player is not running."
        name = "%d. %s" % (self.index + 1, PLAYLIST[self.index][0])
        return {"playing": name, "paused": "Paused: " + name, "stopped": "Stopped: " + name}[self.state]


class Server:
    def __init__(self, args):
        self.args, self.player, self.lock = args, Player(), threading.Lock()
        self.sessions = {}  # client address -> {"tcp": socket or None, "auto": bool, "logged": bool, "key": bytes}
        self.udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        self.udp.setsockopt(socket.SOL_SOCKET, socket.SO_BROADCAST, 1)
        self.udp.bind((args.bind, PORT))
        self.tcp = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
        self.tcp.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        self.tcp.bind((args.bind, PORT))
        self.tcp.listen(5)

    def log(self, text):
        print(text, flush=True)

    def session(self, ip):
        return self.sessions.setdefault(ip, {"tcp": None, "auto": False, "logged": False, "key": b""})

    def send(self, ip, payload):
        frame = b"fU" + bytes([len(payload)]) + payload
        s = self.session(ip)
        for _ in range(40):  # an IP client's first frame may come before its TCP connection
            if s["tcp"] or s["auto"]:
                break
            time.sleep(0.05)
        try:
            if s["tcp"]:
                s["tcp"].sendall(frame)
            elif s["auto"]:  # "auto" clients listen on the server port
                self.udp.sendto(frame, (ip, PORT))
        except OSError as e:
            self.log("send to %s failed: %s" % (ip, e))

    def send_player(self, ip):
        pos, length = self.player.position(), PLAYLIST[self.player.index][1]
        self.send(ip, bytes([100]) + self.player.title().encode())
        self.send(ip, bytes([101, pos & 0xff, pos >> 8, length & 0xff, length >> 8]))
        self.log("sent title: %s (%d/%d)" % (self.player.title(), pos, length))

    def frame(self, ip, p):
        s = self.session(ip)
        kind = p[0]
        if kind == 5:
            self.log("frame 5 echo request")
            self.send(ip, bytes([6]))
        elif kind == 0x14:
            self.log("frame 20 version %s" % ".".join(str(b) for b in p[1:5]))
        elif kind == 106:
            self.log("frame 106 list request")
            if s["logged"]:
                self.send_player(ip)
            elif self.args.password:
                s["key"] = bytes([21]) + os.urandom(32)
                self.send(ip, s["key"])
            else:
                self.login(ip, s)
        elif kind == 22:
            ok = s["key"] and p[1:33] == hashed_pass(s["key"], self.args.password)
            self.log("frame 22 finish-hash: %s" % ("password ok" if ok else "wrong password"))
            if ok:
                self.login(ip, s)
            else:
                self.send(ip, bytes([23]))
        elif kind in (2, 3) and len(p) >= 5:
            way = "down" if kind == 2 else "up"
            if p[1] == ord("K"):
                self.log("frame %d key %s: player command %d %s" % (kind, way, p[4], COMMANDS.get(p[4], "?")))
                if kind == 2 and s["logged"]:
                    self.player.command(p[4])
                    self.send_player(ip)
            elif p[1] == 4:
                step = -5 if p[2] == 0x84 else 5
                if kind == 2:
                    self.player.volume = max(0, min(100, self.player.volume + step))
                self.log("frame %d key %s: volume %+d -> %d" % (kind, way, step, self.player.volume))
            else:
                self.log("frame %d key %s: type %c code %d" % (kind, way, p[1], p[3] << 8 | p[4]))
        elif kind == 25:
            self.log("frame 25 text: %s" % p[1:].decode("utf-8", "replace"))
        elif kind == 17:
            self.log("frame 17 close")
            s["logged"] = False
        else:
            self.log("frame %d: %s" % (kind, p[1:].hex()))

    def login(self, ip, s):
        s["logged"] = True
        self.log("client %s logged in" % ip)
        self.send(ip, bytes([24]))
        if self.args.demo:
            self.send(ip, bytes([36]))

    def frames(self, ip, data):
        while len(data) >= 3 and data[:2] == b"fU":
            n = data[2]
            with self.lock:
                self.frame(ip, data[3:3 + n])
            data = data[3 + n:]

    def udp_loop(self):
        while True:
            data, (ip, port) = self.udp.recvfrom(2048)
            if data[:2] == b"fU":
                self.frames(ip, data)
            elif data[:2] == bytes([8, 2]):
                self.log("search query from %s:%d" % (ip, port))
                answer = bytes([0x27 if self.args.auto else 9]) + ("%s!%s" % (self.args.name, self.args.mac)).encode()
                self.udp.sendto(answer, (ip, port))
            elif data[:1] == bytes([38]):
                name = data[1:].decode("utf-8", "replace")
                self.log("auto query for %s from %s" % (name, ip))
                if name == self.args.name:
                    with self.lock:
                        self.session(ip)["auto"] = True
                        self.send(ip, bytes([38]))

    def tcp_client(self, conn, ip):
        self.session(ip).update(tcp=conn, auto=False, logged=False)  # not under the lock: send() waits for it
        self.log("tcp client %s connected" % ip)
        try:
            while True:
                data = conn.recv(1024)
                if not data:
                    break
                self.frames(ip, data)
        except OSError:
            pass
        with self.lock:
            if self.session(ip)["tcp"] is conn:
                self.session(ip)["tcp"] = None
        self.log("tcp client %s disconnected" % ip)

    def shutdown(self):
        with self.lock:
            for ip, s in self.sessions.items():
                if s["tcp"] or s["auto"]:
                    self.send(ip, bytes([37]))
                    self.log("told %s that the server shuts down" % ip)

    def tcp_loop(self):
        while True:
            conn, (ip, _) = self.tcp.accept()
            threading.Thread(target=self.tcp_client, args=(conn, ip), daemon=True).start()

    def run(self):
        stop = {signal.SIGTERM, signal.SIGINT}
        signal.pthread_sigmask(signal.SIG_BLOCK, stop)  # the threads leave them to the main thread
        threading.Thread(target=self.udp_loop, daemon=True).start()
        threading.Thread(target=self.tcp_loop, daemon=True).start()
        self.log("GRemotePro server stand-in %s listening on %s:%d" % (self.args.name, self.args.bind, PORT))
        signal.sigwait(stop)
        self.shutdown()


if __name__ == "__main__":
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--bind", default="0.0.0.0")
    ap.add_argument("--name", default=socket.gethostname())
    ap.add_argument("--mac", default="00:11:22:33:44:55")
    ap.add_argument("--password", default="")
    ap.add_argument("--auto", action="store_true", help='answer the search in "auto" mode')
    ap.add_argument("--demo", action="store_true", help="tell clients this is a demo version")
    Server(ap.parse_args()).run()
