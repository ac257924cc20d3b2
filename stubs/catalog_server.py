#!/usr/bin/env python3
"""Stand-in for the Toy Deals catalog server (not the real one), on 127.0.0.1:80 (stubs/hosts points
catalog.example here). /mobile/get_daily_deals.php answers {"deals": [...]} from deals.json, newest
first, filtered by search_by=store (site_name) or brand (in product_name) with search_value, ignoring
case, PAGE_SIZE a page from page=0 (the last page= counts); /images/NAME serves images/NAME; else 404."""
import json, os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
PAGE_SIZE = 4
DEALS = json.load(open(os.path.join(HERE, "deals.json")))


def find_deals(query):
    by, value = query.get("search_by", [""])[-1], query.get("search_value", [""])[-1].lower()
    deals = [d for d in DEALS if by != "store" or d["site_name"].lower() == value]
    deals = [d for d in deals if by != "brand" or value in d["product_name"].lower()]
    page = int(query.get("page", ["0"])[-1])
    return deals[page * PAGE_SIZE:(page + 1) * PAGE_SIZE]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        image = os.path.join(HERE, "images", os.path.basename(url.path))
        status, body = 404, b"not found"
        if url.path == "/mobile/get_daily_deals.php":
            status, body = 200, json.dumps({"deals": find_deals(parse_qs(url.query))}).encode()
        elif url.path.startswith("/images/") and os.path.isfile(image):
            status, body = 200, open(image, "rb").read()
        self.send_response(status)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


ThreadingHTTPServer(("127.0.0.1", 80), Handler).serve_forever()
