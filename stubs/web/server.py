#!/usr/bin/env python3
# Stand-in for the project's web API (project.example and the other hosts the app names), which
# cannot be had here. One HTTPS server on 127.0.0.1:443 routing by path; stubs/hosts points the
# names here and the build makes its certificate. State (installs, acks, wrap requests) is kept in
# memory, data comes from the files in stubs/data; the pool credits its data file's recent blocks
# to the payout address asked for, and the bridge's wrap requests wait for a deposit until they
# expire (this stand-in does not watch the HOBC chain). Each request it handles is logged as one line on stdout.
# Usage: server.py <cert.pem> <key.pem> [port]
import hashlib, json, os, re, secrets, ssl, sys, threading, time
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = os.path.join(os.path.dirname(os.path.realpath(__file__)), "..", "data")
lock = threading.Lock()
installs = {}
acks = []
requests = {}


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


def bech32_address(program):
    charset, gen = "qpzry9x8gf2tvdw0s3jn54khce6mua7l", [0x3B6A57B2, 0x26508E6D, 0x1EA119FA, 0x3D4233DD, 0x2A1462B3]
    data, acc, bits = [0], 0, 0
    for byte in program:
        acc, bits = (acc << 8) | byte, bits + 8
        while bits >= 5:
            bits -= 5
            data.append((acc >> bits) & 31)
    if bits:
        data.append((acc << (5 - bits)) & 31)
    chk = 1
    for v in [ord(c) >> 5 for c in "hobc"] + [0] + [ord(c) & 31 for c in "hobc"] + data + [0] * 6:
        top, chk = chk >> 25, (chk & 0x1FFFFFF) << 5 ^ v
        for i in range(5):
            chk ^= gen[i] if (top >> i) & 1 else 0
    chk ^= 1
    return "hobc1" + "".join(charset[d] for d in data + [(chk >> 5 * (5 - i)) & 31 for i in range(6)])


def usd(value):
    return f"${value:,.2f}" if value >= 1 else f"${value:.5f}"


def bridge_info(query, body, host):
    return 200, load("bridge.json")["info"]


def bridge_limit(query, body, host):
    bridge = load("bridge.json")
    now = datetime.now(timezone.utc)
    reset = (now + timedelta(days=1)).replace(hour=0, minute=0, second=0, microsecond=0)
    with lock:
        consumed = sum(r["amount"] for r in requests.values() if r["created"].date() == now.date())
    remaining = max(bridge["daily_limit"] - consumed, 0)
    return 200, {"ok": True, "unlimited": False, "remaining": f"{remaining:.8g}", "effective_limit": f"{bridge['daily_limit']:.8g}",
                 "wrap_consumed": f"{consumed:.8g}", "resets_at_utc": reset.strftime("%Y-%m-%d %H:%M UTC"), "resets_at_pacific": "",
                 "limit_reached": remaining <= 0, "peg_ok": bridge["locked_hobc"] >= bridge["wrapped_supply"],
                 "locked_hobc": f"{bridge['locked_hobc']:.8g}", "wrapped_supply": f"{bridge['wrapped_supply']:.8g}", "hashrate_gate_active": False}


def bridge_request(query, body, host):
    bridge = load("bridge.json")
    info, bsc = bridge["info"], str(body.get("bsc_address", "")).strip()
    try:
        amount = float(body.get("amount"))
    except (TypeError, ValueError):
        amount = 0.0
    if not re.fullmatch(r"0x[0-9a-fA-F]{40}", bsc):
        return 400, {"ok": False, "error": "Enter a valid BNB Smart Chain address (0x and 40 hex digits)."}
    if amount < float(info["min_wrap_amount"]) or amount > float(info["max_wrap_amount"]):
        return 400, {"ok": False, "error": f"Wrap between {info['min_wrap_amount']} and {info['max_wrap_amount']} HOBC."}
    if amount > float(bridge_limit(query, body, host)[1]["remaining"]):
        return 400, {"ok": False, "error": "The daily wrap limit is reached. Try again after the reset."}
    request_id = secrets.token_hex(8)
    record = {"request_id": request_id, "bsc_address": bsc, "amount": amount, "created": datetime.now(timezone.utc),
              "deposit_address": bech32_address(secrets.token_bytes(20))}
    with lock:
        requests[request_id] = record
    log(f"wrap-request id={request_id} amount={amount:.8g} bsc={bsc}")
    return 200, {"ok": True, "request_id": request_id, "deposit_address": record["deposit_address"], "bsc_address": bsc,
                 "confirmations_required": info["hobc_confirmations"], "expires_in_minutes": bridge["expires_in_minutes"], "error": ""}


def bridge_status(query, body, host):
    bridge = load("bridge.json")
    with lock:
        record = requests.get(query.get("request_id", [""])[0])
    if record is None:
        return 404, {"ok": False, "error": "Unknown wrap request."}
    expired = datetime.now(timezone.utc) > record["created"] + timedelta(minutes=bridge["expires_in_minutes"])
    fee = record["amount"] * float(bridge["info"]["wrap_fee_percent"]) / 100 + float(bridge["info"]["wrap_fee_flat"])
    return 200, {"ok": True, "request_id": record["request_id"], "status": "expired" if expired else "awaiting_deposit",
                 "step": "The deposit window closed." if expired else "Waiting for your HOBC deposit.",
                 "deposit_address": record["deposit_address"], "bsc_address": record["bsc_address"], "amount_received": "0",
                 "amount_minted": "0", "fee_amount": f"{fee:.8g}", "hobc_txid": "", "hobc_confirmations": 0,
                 "confirmations_required": bridge["info"]["hobc_confirmations"], "mint_txhash": "", "error_message": ""}


def bridge_price(query, body, host):
    price = load("market.json")["price"]
    history = load("market.json")["history"]["24h"]
    change = (history[-1] - history[0]) / history[0] * 100
    return 200, dict(price, ok=True, price_usd_display=usd(price["price_usd"]), market_cap_display=usd(price["market_cap_usd"]),
                     liquidity_usd_display=usd(price["liquidity_usd"]), circulating_supply_display=f"{price['circulating_supply']:,.0f} wHOBC",
                     pool_composition_display=price["pool_composition"], change_pct_display=f"{change:+.2f}%")


def bridge_price_history(query, body, host):
    chosen = query.get("range", ["24h"])[0]
    series = load("market.json")["history"].get(chosen)
    if series is None:
        return 400, {"ok": False, "error": f"Unknown range: {chosen}"}
    span = {"24h": 86400, "7d": 7 * 86400, "30d": 30 * 86400}[chosen]
    now, step = int(time.time()), span // (len(series) - 1)
    line = [{"time": now - span + i * step, "value": v} for i, v in enumerate(series)]
    return 200, {"ok": True, "range": chosen, "line": line, "change_pct_display": f"{(series[-1] - series[0]) / series[0] * 100:+.2f}%",
                 "high_display": usd(max(series)), "low_display": usd(min(series))}


def desktop_market(query, body, host):
    return 200, load("market.json")["market"]


ROUTES = {
    ("GET", "/api/chain/status/"): chain_status,
    ("POST", "/api/wallet-desktop/heartbeat/"): heartbeat,
    ("GET", "/api/wallet-desktop/feed/"): desktop_feed,
    ("POST", "/api/wallet-desktop/push-ack/"): push_ack,
    ("GET", "/downloads/android/latest.json"): update_manifest,
    ("GET", "/api/pool/cpu/overload/"): pool_blocks,
    ("GET", "/api/bridge/info/"): bridge_info,
    ("GET", "/api/bridge/limit/"): bridge_limit,
    ("POST", "/api/bridge/request/"): bridge_request,
    ("GET", "/api/bridge/status/"): bridge_status,
    ("GET", "/api/bridge/price/"): bridge_price,
    ("GET", "/api/bridge/price-history/"): bridge_price_history,
    ("GET", "/api/wallet-desktop/market/"): desktop_market,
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
