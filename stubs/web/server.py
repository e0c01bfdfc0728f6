#!/usr/bin/env python3
# Stand-in for the project's web API (project.example and the other hosts the app names), which
# cannot be had here. One HTTPS server on 127.0.0.1:443 routing by path; stubs/hosts points the
# names here and the build makes its certificate. State (installs, acks) is kept in memory, data
# comes from the files in stubs/data; the pool credits its data file's recent blocks to the payout
# address asked for. Each request it handles is logged as one line on stdout.
# Usage: server.py <cert.pem> <key.pem> [port]
import hashlib, json, os, ssl, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = os.path.join(os.path.dirname(os.path.realpath(__file__)), "..", "data")
lock = threading.Lock()
installs = {}
acks = []


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


def log(line):
    print(line, flush=True)


def feed(locale):
    data = load("feed.json")
    announcements = data["announcements"]
    served = locale if locale in announcements else "en"
    return {"ok": True, "locale": served, "announcements": announcements[served], "pushes": data["pushes"]}


def chain_status(query, body, host):
    net = load("network.json")
    return 200, {"height": net["height"], "assumevalid_blockhash": net["assumevalid_blockhash"]}


def heartbeat(query, body, host):
    install = str(body.get("install_id", "")).strip()
    if not install:
        return 400, {"ok": False, "error": "install_id is required"}
    with lock:
        installs[install] = dict(body, seen_at=int(time.time()))
    log(f"heartbeat install={install} version={body.get('app_version')} height={body.get('block_height')}")
    return 200, feed(str(body.get("app_locale") or "en"))


def desktop_feed(query, body, host):
    install = query.get("install_id", [""])[0]
    if not install:
        return 400, {"ok": False, "error": "install_id is required"}
    log(f"feed install={install}")
    return 200, feed(query.get("locale", ["en"])[0])


def push_ack(query, body, host):
    install, push = str(body.get("install_id", "")), body.get("push_id")
    if not install or not isinstance(push, int):
        return 400, {"ok": False, "error": "install_id and push_id are required"}
    clicked = body.get("clicked") is True
    with lock:
        acks.append((install, push, clicked))
    log(f"push-ack install={install} push={push} clicked={json.dumps(clicked)}")
    return 200, {"ok": True}


def update_manifest(query, body, host):
    update = load("update.json")
    with open(os.path.join(DATA, update["file"]), "rb") as f:
        digest = hashlib.sha256(f.read()).hexdigest()
    url = f"https://{host}/downloads/android/HobbyHash-Wallet-{update['version']}.apk"
    return 200, {"version": update["version"], "versionCode": update["versionCode"], "url": url,
                 "sha256": digest, "changelog": update["changelog"]}


def update_apk(query, body, host):
    with open(os.path.join(DATA, load("update.json")["file"]), "rb") as f:
        return 200, f.read()


def pool_blocks(query, body, host):
    payout = query.get("payout", [""])[0]
    if not payout:
        return 400, {"ok": False, "error": "payout is required"}
    log(f"pool-blocks payout={payout}")
    return 200, {"payout_address_lookup": {"address": payout, "blocks": load("pool-blocks.json")["blocks"]}}


ROUTES = {
    ("GET", "/api/chain/status/"): chain_status,
    ("POST", "/api/wallet-desktop/heartbeat/"): heartbeat,
    ("GET", "/api/wallet-desktop/feed/"): desktop_feed,
    ("POST", "/api/wallet-desktop/push-ack/"): push_ack,
    ("GET", "/downloads/android/latest.json"): update_manifest,
    ("GET", "/api/pool/cpu/overload/"): pool_blocks,
}


class Handler(BaseHTTPRequestHandler):
    def handle_any(self, method):
        url = urlsplit(self.path)
        route = ROUTES.get((method, url.path))
        if method == "GET" and url.path.startswith("/downloads/android/") and url.path.endswith(".apk"):
            route = update_apk
        if route is None:
            return self.reply(404, {"ok": False, "error": f"No such path: {url.path}"})
        body = {}
        length = int(self.headers.get("Content-Length") or 0)
        if length:
            try:
                body = json.loads(self.rfile.read(length))
            except ValueError:
                return self.reply(400, {"ok": False, "error": "Body is not JSON"})
        status, answer = route(parse_qs(url.query), body, self.headers.get("Host", "project.example"))
        if isinstance(answer, bytes):
            log(f"download {url.path}")
        self.reply(status, answer)

    def reply(self, status, answer):
        data = answer if isinstance(answer, bytes) else json.dumps(answer).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/vnd.android.package-archive" if isinstance(answer, bytes) else "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def log_message(self, *args):
        pass


def main():
    cert, key = sys.argv[1], sys.argv[2]
    port = int(sys.argv[3]) if len(sys.argv) > 3 else 443
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    log(f"web stand-in listening on 127.0.0.1:{port}")
    server.serve_forever()


if __name__ == "__main__":
    main()
