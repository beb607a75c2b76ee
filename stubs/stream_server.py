#!/usr/bin/env python3
"""Stand-in for the Shoutcast server and the web host that the track data's remote entries
(src/main/res/values/tracks.xml) point at, for running the app on this machine.

It serves on localhost:
  /stream        the live stream: the audio of a WAV file, looped at the file's own rate
  /7.html        the Shoutcast status line, computed from this server's own state
  /playlist.m3u  and /files/*.wav: the playlist and remote files, from this folder

Start it before the app:
  python3 stubs/stream_server.py [--port 8599] [--max-listeners 32] [--title TITLE] [WAV]
The port may also be set with STUB_PORT; the default 8599 is the port the track data names.
WAV defaults to files/dub_siren.wav beside this file, and TITLE to the WAV's file name.
"""
import argparse
import functools
import html
import os
import struct
import threading
import time
import wave
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
CHUNK_SECONDS = 0.1


class Station:
    """The stream's source and the stream connections open now."""

    def __init__(self, path, title, max_listeners):
        with wave.open(path, "rb") as source:
            self.channels, self.width = source.getnchannels(), source.getsampwidth()
            self.rate = source.getframerate()
            self.frames = source.readframes(source.getnframes())
        self.block = self.channels * self.width
        self.byte_rate = self.rate * self.block
        self.title, self.max_listeners = title, max_listeners
        self.lock = threading.Lock()
        self.listeners = []  # the client address of each open stream connection
        self.peak = 0

    def header(self):
        """A WAV header with both sizes at their maximum, since the stream never ends."""
        return (b"RIFF" + struct.pack("<I", 0xFFFFFFFF) + b"WAVEfmt "
                + struct.pack("<IHHIIHH", 16, 1, self.channels, self.rate, self.byte_rate,
                              self.block, self.width * 8)
                + b"data" + struct.pack("<I", 0xFFFFFFFF))

    def join(self, address):
        with self.lock:
            if len(self.listeners) >= self.max_listeners:
                return False
            self.listeners.append(address)
            self.peak = max(self.peak, len(self.listeners))
            return True

    def leave(self, address):
        with self.lock:
            self.listeners.remove(address)

    def status(self):
        """CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE"""
        with self.lock:
            numbers = [len(self.listeners), 1, self.peak, self.max_listeners,
                       len(set(self.listeners)), self.byte_rate * 8 // 1000]
        return ",".join(str(number) for number in numbers) + "," + self.title


class Handler(SimpleHTTPRequestHandler):
    station = None

    def do_GET(self):
        path = self.path.split("?")[0]
        if path == "/stream":
            self.stream()
        elif path == "/7.html":
            body = ("<html><body>%s</body></html>" % html.escape(self.station.status())).encode("utf-8")
            self.send_response(200)
            self.send_header("Content-Type", "text/html; charset=utf-8")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)
        elif path == "/playlist.m3u" or path.startswith("/files/"):
            super().do_GET()
        else:
            self.send_error(404)

    def stream(self):
        station, address = self.station, self.client_address[0]
        if not station.join(address):
            self.send_error(503, "Server full")
            return
        try:
            self.send_response(200)
            self.send_header("Content-Type", "audio/wav")
            self.send_header("icy-name", station.title)
            self.send_header("icy-br", str(station.byte_rate * 8 // 1000))
            self.end_headers()
            self.wfile.write(station.header())
            chunk = max(station.block, int(station.byte_rate * CHUNK_SECONDS) // station.block * station.block)
            looped = station.frames * (chunk // len(station.frames) + 2)
            position, due = 0, time.monotonic()
            while True:
                self.wfile.write(looped[position:position + chunk])
                position = (position + chunk) % len(station.frames)
                due += CHUNK_SECONDS
                time.sleep(max(0.0, due - time.monotonic()))
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            station.leave(address)


def main():
    parser = argparse.ArgumentParser(description="Stand-in Shoutcast server and web host.")
    parser.add_argument("wav", nargs="?", default=os.path.join(HERE, "files", "dub_siren.wav"),
                        help="WAV file whose audio the live stream loops")
    parser.add_argument("--port", type=int, default=int(os.environ.get("STUB_PORT", "8599")))
    parser.add_argument("--max-listeners", type=int, default=32)
    parser.add_argument("--title", help="the song title the stream reports")
    args = parser.parse_args()
    title = args.title or os.path.splitext(os.path.basename(args.wav))[0].replace("_", " ").title()
    Handler.station = Station(args.wav, title, args.max_listeners)
    server = ThreadingHTTPServer(("localhost", args.port), functools.partial(Handler, directory=HERE))
    print("Serving on http://localhost:%d (stream title %r)" % (args.port, title), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
