# Stand-in for the app's own back end: app config, theme/wallpaper lists, geolocation lookup and CDN.
"""Serves from the files in data/ next to this script (Python 3 standard library only):
  GET  /config                                  app config (data/config.json)
  GET  /themes?market=M&page=N                  keyboard themes, N-th page (data/keyboards.json)
  GET  /more-themes?market=M&page=N             more themes, N-th page (data/more_themes.json)
  GET  /wallpapers?market=M&page=N&source=S     wallpapers of source S, N-th page (data/wallpapers.json)
  GET  /geo?apiKey=K                            region of the caller (data/geo.json, or the setting below)
  POST /geo  {"regionName": "..."}              sets the region that /geo answers from now on
  GET  /cdn/<path>, /res/<path>                 files under data/cdn and data/res
  GET  /api/sys-files/<name>                    the notification covers (data/cdn/images)
The config's "cdn" holds images/ (the app's images base URL), its "resCdn" holds videos/ and the
resource zips (the app's videos and download base URL).
Pages count from 0; a page past the end is an empty list. The market's own theme is left out of
its lists. "{base}" in the data files becomes this server's URL as the request reached it (Host).
Port: first argument, else $STUB_PORT, else 8089. Interface: $STUB_HOST, else localhost.
Region: --region NAME or $GEO_REGION, else data/geo.json.
"""
import json
import mimetypes
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
LISTS = {"/themes": "keyboards.json", "/more-themes": "more_themes.json", "/wallpapers": "wallpapers.json"}
STATIC = {"/cdn/": "cdn", "/res/": "res", "/api/sys-files/": "cdn/images"}
region = None


def load(name, base):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.loads(f.read().replace("{base}", base))


def page_of(listing, query):
    market = query.get("market", [""])[0]
    source = query.get("source", [None])[0]
    page = int(query.get("page", ["0"])[0])
    if page < 0:
        raise ValueError("page must be 0 or more")
    items = [item for item in listing["items"]
             if item.get("shortname") != market and (source is None or item.get("source") == source)]
    size = listing["pageSize"]
    return items[page * size:(page + 1) * size]


class Handler(BaseHTTPRequestHandler):
    def base(self):
        return "http://%s/" % self.headers.get("Host", "localhost:%d" % self.server.server_port)

    def send(self, status, body, content_type="application/json"):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, value, status=200):
        self.send(status, json.dumps(value).encode("utf-8"))

    def send_file(self, folder, rel):
        root = os.path.realpath(os.path.join(DATA, folder))
        path = os.path.realpath(os.path.join(root, rel))
        if not path.startswith(root + os.sep) or not os.path.isfile(path):
            return self.send_json({"error": "not found"}, 404)
        with open(path, "rb") as f:
            body = f.read()
        self.send(200, body, mimetypes.guess_type(path)[0] or "application/octet-stream")

    def do_GET(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        try:
            if url.path == "/config":
                return self.send_json(load("config.json", self.base()))
            if url.path in LISTS:
                return self.send_json(page_of(load(LISTS[url.path], self.base()), query))
            if url.path == "/geo":
                if not query.get("apiKey", [""])[0]:
                    return self.send_json({"error": "apiKey required"}, 401)
                answer = load("geo.json", self.base())
                if region:
                    answer["regionName"] = region
                answer["ip"] = self.client_address[0]
                return self.send_json(answer)
        except ValueError as e:
            return self.send_json({"error": str(e)}, 400)
        for prefix, folder in STATIC.items():
            if url.path.startswith(prefix):
                return self.send_file(folder, unquote(url.path[len(prefix):]))
        self.send_json({"error": "not found"}, 404)

    def do_POST(self):
        global region
        if urlsplit(self.path).path != "/geo":
            return self.send_json({"error": "not found"}, 404)
        body = self.rfile.read(int(self.headers.get("Content-Length", "0")))
        region = json.loads(body or b"{}").get("regionName")
        self.send_json({"regionName": region})


def main(args):
    global region
    if "--region" in args:
        i = args.index("--region")
        region = args[i + 1]
        del args[i:i + 2]
    region = region or os.environ.get("GEO_REGION")
    port = int(args[0]) if args else int(os.environ.get("STUB_PORT", "8089"))
    server = ThreadingHTTPServer((os.environ.get("STUB_HOST", "localhost"), port), Handler)
    print("stub server on port %d, data in %s" % (server.server_port, DATA), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main(sys.argv[1:])
