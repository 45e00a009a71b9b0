#!/usr/bin/env python3
"""Stand-in for the app's PHP back end and for the feedback service's server, serving from the data files in data/.

The app's fixed hosts (apps.audiolab.example, sounds.example, ingore.example) reach it as an HTTP proxy: point Java's
http.proxyHost and http.proxyPort at it. Usage: python3 server.py [port]; port 0 (the default) takes a free one. The
first line printed is the port. State (download counts, suggestions) lives while the server runs.
"""
import datetime, json, os, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
with open(os.path.join(DATA, "packets.json"), encoding="utf-8") as f:
    PACKETS = json.load(f)
with open(os.path.join(DATA, "ingore.json"), encoding="utf-8") as f:
    INGORE = json.load(f)
SUGGESTIONS = {"movies": [], "features": []}
LOCK = threading.Lock()


def query(q):
    q = q.lower()
    return [p for p in PACKETS if any(q in (p.get(k) or "").lower() for k in ("Name", "Movie", "Actor", "Tags"))]


def messages(app):
    today = datetime.date.today()
    return [{"Title": m["Title"], "Message": m["Message"], "Date": str(today + datetime.timedelta(days=m["DayOffset"]))}
            for m in INGORE["messages"].get(app, [])]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.answer({})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        self.answer({k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()})

    def answer(self, form):
        url = urlsplit(self.path)
        path = unquote(url.path)
        args = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        args.update(form)
        script = path.rsplit("/", 1)[-1]
        with LOCK:
            if path.startswith("/AudioLab/Scripts/"):
                if script == "query.php":
                    return self.send(query(args.get("q", "")))
                if script == "ajaxsearch.php":
                    return self.send([{"Item": p["Name"]} for p in query(args.get("q", ""))])
                if script == "suggest.php":
                    if "Movie" in args:
                        SUGGESTIONS["movies"].append(args["Movie"])
                    return self.send(SUGGESTIONS["movies"])
                if script == "sound_usage.php":
                    for p in PACKETS:
                        if p["Type"] == "Sound" and p["Name"] == args.get("q"):
                            p["Downloads"] = str(int(p["Downloads"]) + 1)
                    return self.send("ok")
                if script == "filter.php":
                    return self.send([p for p in PACKETS if p["Type"] == "Sound" and p.get(args.get("type")) == args.get("name")])
            elif path.startswith("/AudioLab/"):
                return self.file(os.path.join(DATA, *path.split("/")[2:]))
            elif script == "messages.php":
                return self.send(messages(args.get("app", "")))
            elif script == "version.php":
                return self.send(INGORE["versionCode"])
            elif script == "suggest.php":
                if "suggestion" in args:
                    SUGGESTIONS["features"].append(args["suggestion"])
                return self.send(SUGGESTIONS["features"])
        self.send_error(404)

    def send(self, value):
        self.reply(json.dumps(value).encode(), "application/json")

    def file(self, name):
        if ".." in name or not os.path.isfile(name):
            return self.send_error(404)
        with open(name, "rb") as f:
            self.reply(f.read(), "audio/mpeg" if name.endswith(".mp3") else "image/png")

    def reply(self, data, kind):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
