#!/usr/bin/env python3
"""Stand-in for the online speech server, which can't be had here: a small working replacement
that hands the speech itself to Debian's espeak-ng.

    python3 stubs/speech-server.py PORT      (listens on 127.0.0.1:PORT)

A POST whose body is the JSON params answers 200 with a WAV of the params' text (t1, decoded as
AudioCacheManager.extractTextFromParams decodes it) and an x-smark header with each word's start
and length in the text ("Hello world" gives "0 5,6 5"). A GET (a previewUrl) answers the speech of
the path's last segment, URL-decoded. A body that isn't JSON, or has no t1, answers 400 with a
one-line reason.
"""
import base64
import json
import os
import re
import subprocess
import sys
import tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, unquote_plus, urlsplit


def text_of(params):
    """t1 is URL-decoded, Base64-decoded as UTF-8, URL-decoded again, its whitespace collapsed."""
    raw = base64.b64decode(unquote_plus(params["t1"])).decode("utf-8")
    return " ".join(unquote_plus(raw).split())


def speech(text):
    with tempfile.TemporaryDirectory() as tmp:
        wav = os.path.join(tmp, "speech.wav")
        subprocess.run(["espeak-ng", "-w", wav, "--stdin"], input=text.encode("utf-8"), check=True)
        with open(wav, "rb") as f:
            return f.read()


def marks(text):
    return ",".join("%d %d" % (m.start(), m.end() - m.start()) for m in re.finditer(r"\S+", text))


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            params = json.loads(body)
        except ValueError:
            return self.reply(400, b"the body is not JSON\n")
        if not isinstance(params, dict) or "t1" not in params:
            return self.reply(400, b"no t1 in the params\n")
        try:
            text = text_of(params)
        except (ValueError, TypeError):
            return self.reply(400, b"t1 can't be decoded\n")
        self.speak(text)

    def do_GET(self):
        self.speak(unquote(urlsplit(self.path).path.rstrip("/").rsplit("/", 1)[-1]))

    def speak(self, text):
        self.reply(200, speech(text), {"Content-Type": "audio/wav", "x-smark": marks(text)})

    def reply(self, status, body, headers=None):
        self.send_response(status)
        for name, value in (headers or {"Content-Type": "text/plain"}).items():
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
