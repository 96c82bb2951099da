#!/usr/bin/env python3
"""Stand-in for the download site http://downloads.example/ (a site that can't be had here).

Python's http.server serves a folder as files, with their Content-Length, and answers 404,
with a Content-Length, for what the folder lacks. The app reaches it as an HTTP proxy
(-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so requests carry the whole URL:
only its path is looked up in the folder.

    python3 stubs/site.py [--port 8765] [--directory stubs/site]
"""
import argparse, functools, http.server, os, urllib.parse


class Handler(http.server.SimpleHTTPRequestHandler):
    def translate_path(self, path):
        return super().translate_path(urllib.parse.urlsplit(path).path)


if __name__ == "__main__":
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--directory", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "site"))
    args = ap.parse_args()
    server = http.server.ThreadingHTTPServer(("127.0.0.1", args.port),
                                             functools.partial(Handler, directory=args.directory))
    print("download site stand-in serving %s on 127.0.0.1:%d" % (args.directory, args.port), flush=True)
    server.serve_forever()
