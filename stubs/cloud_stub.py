#!/usr/bin/env python3
"""Stand-in for the program's cloud services, for local runs and tests (not the real services).

One small HTTP server on 127.0.0.1 answers the three things the desktop program talks to:
  * the cloud store: Cloud Firestore's REST v1 documents API, for real, held in memory
    (and in --data FILE if given): list a collection (GET, with pageSize/pageToken), read a
    document (GET), write one (PATCH, or POST with X-HTTP-Method-Override: PATCH; updateMask
    honoured), delete one (DELETE);
  * sign-in: Firebase Auth's accounts:signInWithPassword, checked against the accounts given
    with --account at start (none are built in);
  * the licence server (activateLicense, refreshSubscription): it always refuses.

    python3 stubs/cloud_stub.py --port 8790 --account ram,ram@shop.test,secret [--account ...,banned]

Point the program at it with -Dfendedor.cloud.url=http://127.0.0.1:8790 (or FENDEDOR_CLOUD_URL).
"""
import argparse
import json
import os
import secrets
import threading
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

DOCS_MARK = "/databases/(default)/documents"


class Store:
    def __init__(self, path):
        self.path = path
        self.lock = threading.Lock()
        self.docs = {}  # "users/u/shops/1" -> {"fields": {...}, "createTime": ..., "updateTime": ...}
        if path and os.path.exists(path):
            with open(path) as f:
                self.docs = json.load(f)

    def save(self):
        if self.path:
            with open(self.path, "w") as f:
                json.dump(self.docs, f)

    def children(self, collection):
        prefix = collection + "/"
        return sorted(k for k in self.docs if k.startswith(prefix) and "/" not in k[len(prefix):])


def now():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%fZ")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        if self.server.verbose:
            super().log_message(fmt, *args)

    def send_json(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, code, status, message):
        self.send_json(code, {"error": {"code": code, "status": status, "message": message}})

    def read_body(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        return json.loads(raw) if raw.strip() else {}

    def route(self, method):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        path = unquote(url.path)
        if DOCS_MARK in path:
            project_root = path[path.index("projects/"):path.index(DOCS_MARK) + len(DOCS_MARK)]
            rel = path[path.index(DOCS_MARK) + len(DOCS_MARK):].strip("/")
            return self.documents(method, project_root, rel, query)
        if path.endswith("/accounts:signInWithPassword") and method == "POST":
            return self.sign_in(self.read_body())
        if path.rstrip("/").split("/")[-1] in ("activateLicense", "refreshSubscription") and method == "POST":
            self.read_body()
            return self.error(403, "PERMISSION_DENIED", "Licence not recognised: this server activates no key.")
        self.error(404, "NOT_FOUND", "No such endpoint: " + path)

    def documents(self, method, root, rel, query):
        store = self.server.store
        if not rel:
            return self.error(400, "INVALID_ARGUMENT", "Missing document path")
        is_doc = len(rel.split("/")) % 2 == 0

        def render(key):
            doc = store.docs[key]
            return {"name": f"{root}/{key}", "fields": doc["fields"],
                    "createTime": doc["createTime"], "updateTime": doc["updateTime"]}

        with store.lock:
            if method == "GET" and not is_doc:
                keys = store.children(rel)
                start = int(query.get("pageToken", ["0"])[0] or 0)
                size = int(query.get("pageSize", [str(len(keys) or 1)])[0])
                page = keys[start:start + size]
                body = {"documents": [render(k) for k in page]} if page else {}
                if start + size < len(keys):
                    body["nextPageToken"] = str(start + size)
                return self.send_json(200, body)
            if not is_doc:
                return self.error(400, "INVALID_ARGUMENT", "Expected a document path: " + rel)
            if method == "GET":
                if rel not in store.docs:
                    return self.error(404, "NOT_FOUND", "Document not found: " + rel)
                return self.send_json(200, render(rel))
            if method == "PATCH":
                fields = self.read_body().get("fields", {})
                mask = query.get("updateMask.fieldPaths")
                old = store.docs.get(rel)
                if old is not None and mask:
                    merged = dict(old["fields"])
                    for name in mask:
                        if name in fields:
                            merged[name] = fields[name]
                        else:
                            merged.pop(name, None)
                    fields = merged
                stamp = now()
                store.docs[rel] = {"fields": fields, "createTime": old["createTime"] if old else stamp, "updateTime": stamp}
                store.save()
                return self.send_json(200, render(rel))
            if method == "DELETE":
                store.docs.pop(rel, None)
                store.save()
                return self.send_json(200, {})
        self.error(405, "UNIMPLEMENTED", "Method not supported: " + method)

    def sign_in(self, body):
        ident = str(body.get("email", "")).strip().lower()
        password = str(body.get("password", ""))
        for acc in self.server.accounts:
            if ident in (acc["username"].lower(), acc["email"].lower()):
                if acc["password"] != password:
                    break
                if acc["banned"]:
                    return self.error(400, "INVALID_ARGUMENT", "USER_DISABLED")
                return self.send_json(200, {
                    "kind": "identitytoolkit#VerifyPasswordResponse",
                    "localId": acc["username"], "email": acc["email"], "displayName": acc["username"],
                    "idToken": secrets.token_hex(24), "refreshToken": secrets.token_hex(24),
                    "expiresIn": "3600", "registered": True})
        self.error(400, "INVALID_ARGUMENT", "INVALID_LOGIN_CREDENTIALS")

    def do_GET(self):
        self.route("GET")

    def do_DELETE(self):
        self.route("DELETE")

    def do_PATCH(self):
        self.route("PATCH")

    def do_POST(self):
        self.route(self.headers.get("X-HTTP-Method-Override", "POST").upper())


def main():
    ap = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    ap.add_argument("--port", type=int, default=8790, help="0 picks a free port")
    ap.add_argument("--data", help="JSON file that keeps the stored documents between runs")
    ap.add_argument("--account", action="append", default=[], metavar="USERNAME,EMAIL,PASSWORD[,banned]")
    ap.add_argument("--verbose", action="store_true")
    args = ap.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.store = Store(args.data)
    server.verbose = args.verbose
    server.accounts = []
    for spec in args.account:
        parts = spec.split(",")
        server.accounts.append({"username": parts[0], "email": parts[1], "password": parts[2],
                                "banned": len(parts) > 3 and parts[3] == "banned"})
    print(f"cloud stub listening on 127.0.0.1:{server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
