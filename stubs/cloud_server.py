#!/usr/bin/env python3
"""Stand-in for the Torsato Cloud API (AppConfig.cloudBaseUrl()), for runs and tests on this machine.

It serves the requests the app makes, on 127.0.0.1, keeping its state in memory: accounts with
hashed passwords and session tokens, profiles, the monthly usage per plan, 2FA by RFC 6238 codes,
the phone code (no SMS service: the code comes back as dev_code), models by plan, public
characters, a health summary from per-account entries, app sync and update info, and the update
file. Chat replies and images have no model here: the reply is computed from the request and the
image is a small PNG made from the prompt and style. Billing answers unpaid unless a test's own
call has marked the account paid.

Calls that only a test makes (the app never does), under /stub/:
  POST /stub/billing/paid {"email", "plan_id"}      the account has paid for that plan
  POST /stub/fitness {"email", "kind": "food"|"workout", "calories", "protein_g", "water_ml", "volume_kg"}
  POST /stub/characters {"characters": [...]}        replaces the public characters

usage: cloud_server.py [--port N] [--latest-code N] [--latest-name X] [--changelog TEXT]
Prints "listening on http://127.0.0.1:PORT" once it serves (port 0 picks a free one).
"""
import argparse, base64, datetime, hashlib, hmac, io, json, os, secrets, struct, sys, threading, time, zipfile, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

VERSION = "cloud-stub 1.0"
PLANS = ["free", "starter", "plus", "pro", "business"]
PLAN_LIMITS = {"free": 150, "starter": 350, "plus": 1500, "pro": 5000, "business": 15000}
MODELS = [("llama-3.3-70b", "Llama 3.3 70B", "free"), ("qwen-2.5-72b", "Qwen 2.5 72B", "starter"),
          ("deepseek-r1", "DeepSeek R1", "plus"), ("torsato-ultra", "Torsato Ultra", "pro")]

lock = threading.Lock()
users = {}      # email -> account
sessions = {}   # session token -> email
characters = [
    {"id": "sage", "name": "Мудрец", "emoji": "🦉", "greeting": "Спрашивай.", "author": "torsato"},
    {"id": "coach", "name": "Тренер", "emoji": "🏋", "greeting": "Готов?", "author": "torsato"},
]
args = None


class Fail(Exception):
    def __init__(self, status, detail):
        super().__init__(detail)
        self.status, self.detail = status, detail


def hash_password(password, salt):
    return hashlib.pbkdf2_hmac("sha256", password.encode(), salt, 50_000).hex()


def totp(secret, at):
    key = base64.b32decode(secret)
    digest = hmac.new(key, struct.pack(">Q", int(at) // 30), hashlib.sha1).digest()
    o = digest[-1] & 0x0F
    return "%06d" % ((struct.unpack(">I", digest[o:o + 4])[0] & 0x7FFFFFFF) % 1_000_000)


def totp_ok(secret, code):
    now = time.time()
    return any(hmac.compare_digest(totp(secret, now + step * 30), code.strip()) for step in (-1, 0, 1))


def month():
    return datetime.date.today().strftime("%Y-%m")


def usage(u):
    if u["usage_month"] != month():
        u["usage_month"], u["used_month"] = month(), 0
    limit = PLAN_LIMITS[u["plan_id"]]
    return {"used_month": u["used_month"], "limit_month": limit, "remaining_month": max(0, limit - u["used_month"])}


def public_user(u):
    keys = ["user_id", "public_id", "email", "display_name", "age", "city", "phone", "bio", "plan_id",
            "verified", "auth_provider", "totp_enabled", "biometric_enabled"]
    return dict({k: u[k] for k in keys}, usage=usage(u))


def new_user(email, display_name, provider):
    n = len(users) + 1
    u = {"user_id": "u%d" % n, "public_id": "TS-%06d" % (100000 + n), "email": email,
         "display_name": display_name, "age": "", "city": "", "phone": "", "bio": "", "plan_id": "free",
         "verified": False, "auth_provider": provider, "totp_enabled": False, "biometric_enabled": False,
         "salt": os.urandom(16), "password_hash": None, "google_id": None, "totp_secret": None,
         "totp_pending": None, "phone_code": None, "paid_plans": set(), "usage_month": month(),
         "used_month": 0, "food": [], "workouts": []}
    users[email] = u
    return u


def signed_in(u):
    token = secrets.token_urlsafe(24)
    sessions[token] = u["email"]
    return {"session_token": token, "user": public_user(u)}


def models_for(plan):
    rank = PLANS.index(plan)
    return [{"id": i, "title": t, "available": rank >= PLANS.index(p)} for i, t, p in MODELS]


def release(current):
    name = args.latest_name or "4.%d.0" % (args.latest_code - 11)
    return {"latest_version_code": args.latest_code, "latest_version_name": name,
            "update_available": args.latest_code > current, "needs_apk": args.latest_code > current,
            "download_url": "%s/download/torsato-%s.apk" % (args.base, name),
            "changelog": args.changelog or "Torsato Cloud %s: последняя версия %s" % (VERSION, name)}


def apk_bytes(name):
    """The update file: a zip with the version it carries, as an APK is one."""
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        z.writestr("version.txt", "%s (%d)\n" % (name, args.latest_code))
    return buf.getvalue()


def png(width, height, pixel):
    rows = b"".join(b"\x00" + b"".join(bytes(pixel(x, y)) for x in range(width)) for y in range(height))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def image_for(prompt, style):
    """Two colours from the prompt, striped by the style."""
    h = hashlib.sha256(prompt.encode()).digest()
    stripe = 4 + hashlib.sha256(style.encode()).digest()[0] % 12
    return png(64, 64, lambda x, y: h[0:3] if (x + y) // stripe % 2 == 0 else h[3:6])


def reply_for(body, character):
    message = str(body.get("message", ""))
    history = body.get("history") or []
    who = character["name"] if character else "Torsato"
    return "%s (%s) получил: «%s». Сообщений в истории: %d." % (who, body.get("model", ""), message, len(history))


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *a):
        sys.stderr.write("stub: %s\n" % (fmt % a))

    def do_GET(self):
        self.handle_call("GET")

    def do_POST(self):
        self.handle_call("POST")

    def send(self, status, body, content_type="application/json", headers=()):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def account(self):
        auth = self.headers.get("Authorization", "")
        email = sessions.get(auth[7:]) if auth.startswith("Bearer ") else None
        if email is None:
            raise Fail(401, "Войдите в аккаунт")
        return users[email]

    def handle_call(self, method):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        try:
            length = int(self.headers.get("Content-Length") or 0)
            body = json.loads(self.rfile.read(length) or b"{}") if method == "POST" else {}
            if url.path == "/api/chat/stream":
                return self.chat(body)
            with lock:
                result = route(self, method, url.path, query, body)
            if isinstance(result, tuple):
                return self.send(200, result[0], result[1])
            self.send(200, result)
        except Fail as f:
            self.send(f.status, {"detail": f.detail})
        except (ValueError, KeyError, TypeError) as e:
            self.send(400, {"detail": "Неверный запрос: %s" % e})

    def chat(self, body):
        with lock:
            u = self.account()
            model = next((m for m in models_for(u["plan_id"]) if m["id"] == body.get("model")), None)
            left = usage(u)["remaining_month"]
            if left <= 0:
                raise Fail(429, "Лимит сообщений на месяц исчерпан")
            character = next((c for c in characters if c["id"] == body.get("character_id")), None)
            if model is not None and model["available"]:
                u["used_month"] += 1
                left -= 1
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("X-Remaining-Month", str(left))
        self.send_header("X-Plan-Id", u["plan_id"])
        self.end_headers()

        def event(obj):
            self.wfile.write(("data: %s\n\n" % json.dumps(obj, ensure_ascii=False)).encode())
            self.wfile.flush()

        if model is None or not model["available"]:
            return event({"error": "Модель %s недоступна на тарифе %s" % (body.get("model"), u["plan_id"].upper())})
        text = reply_for(body, character)
        for word in text.split(" "):
            event({"delta": word + " "})
        event({"done": True, "text": text, "mode": "chat"})


def route(h, method, path, query, body):
    if (method, path) == ("GET", "/api/health"):
        return {"status": "ok", "version": VERSION}
    if (method, path) == ("GET", "/api/app/sync"):
        r = release(int(query.get("current_version_code", 0)))
        return dict(r, models=models_for("free"), ui={"chat_greeting": "Привет! Я Torsato."})
    if (method, path) == ("GET", "/api/app/update"):
        return release(int(query.get("current_version_code", 0)))
    if method == "GET" and path.startswith("/download/") and path.endswith(".apk"):
        return apk_bytes(release(0)["latest_version_name"]), "application/vnd.android.package-archive"
    if (method, path) == ("POST", "/api/auth/register"):
        email = body["email"].strip().lower()
        if email in users:
            raise Fail(409, "Email уже зарегистрирован")
        if len(body.get("password", "")) < 6:
            raise Fail(400, "Пароль короче 6 символов")
        u = new_user(email, body.get("display_name", ""), "email")
        u["password_hash"] = hash_password(body["password"], u["salt"])
        return signed_in(u)
    if (method, path) == ("POST", "/api/auth/login"):
        u = users.get(body["email"].strip().lower())
        if u is None or u["password_hash"] is None or not hmac.compare_digest(
                u["password_hash"], hash_password(body.get("password", ""), u["salt"])):
            raise Fail(401, "Неверный email или пароль")
        if u["totp_enabled"]:
            if not body.get("totp_code"):
                raise Fail(401, "totp_required")
            if not totp_ok(u["totp_secret"], body["totp_code"]):
                raise Fail(401, "Неверный код Google Authenticator")
        return signed_in(u)
    if (method, path) == ("POST", "/api/auth/google"):
        email = body["email"].strip().lower()
        u = users.get(email) or new_user(email, body.get("display_name", ""), "google")
        if u["google_id"] not in (None, body["google_id"]):
            raise Fail(401, "Другой аккаунт Google")
        u["google_id"] = body["google_id"]
        return signed_in(u)
    if (method, path) == ("GET", "/api/characters/public"):
        return {"characters": characters}
    if path.startswith("/stub/"):
        return control(path, body)
    u = h.account()
    if (method, path) == ("GET", "/api/me"):
        return {"user": public_user(u)}
    if (method, path) == ("POST", "/api/me/profile"):
        for k in ("display_name", "age", "city", "bio", "phone"):
            if k in body:
                if k == "phone" and body[k] != u["phone"]:
                    u["verified"] = False
                u[k] = str(body[k])
        return {"user": public_user(u)}
    if (method, path) == ("POST", "/api/me/biometric"):
        u["biometric_enabled"] = bool(body["enabled"])
        return {"ok": True, "user": public_user(u)}
    if (method, path) == ("POST", "/api/me/phone/send"):
        if not u["phone"].strip():
            raise Fail(400, "Укажите телефон в профиле")
        u["phone_code"] = "%06d" % secrets.randbelow(1_000_000)
        return {"ok": True, "dev_code": u["phone_code"]}
    if (method, path) == ("POST", "/api/me/phone/verify"):
        if u["phone_code"] is None or not hmac.compare_digest(u["phone_code"], str(body.get("code", "")).strip()):
            raise Fail(400, "Неверный код")
        u["phone_code"], u["verified"] = None, True
        return {"ok": True, "user": public_user(u)}
    if (method, path) == ("POST", "/api/me/totp/setup"):
        u["totp_pending"] = base64.b32encode(os.urandom(20)).decode()
        return {"secret": u["totp_pending"],
                "otpauth_url": "otpauth://totp/Torsato:%s?secret=%s&issuer=Torsato" % (u["email"], u["totp_pending"])}
    if (method, path) == ("POST", "/api/me/totp/confirm"):
        if u["totp_pending"] is None or not totp_ok(u["totp_pending"], str(body.get("code", ""))):
            raise Fail(400, "Неверный код Google Authenticator")
        u["totp_secret"], u["totp_pending"], u["totp_enabled"] = u["totp_pending"], None, True
        return {"ok": True, "user": public_user(u)}
    if (method, path) == ("POST", "/api/billing/activate"):
        plan = body["plan_id"]
        if plan not in PLANS[1:]:
            raise Fail(400, "Неизвестный тариф")
        if plan not in u["paid_plans"]:
            raise Fail(402, "Оплата тарифа %s не найдена" % plan.upper())
        u["plan_id"] = plan
        return {"ok": True, "user": public_user(u)}
    if (method, path) == ("GET", "/api/models"):
        return {"models": models_for(u["plan_id"])}
    if (method, path) == ("GET", "/api/fitness/summary"):
        today = datetime.date.today().isoformat()
        food = [e for e in u["food"] if e["day"] == today]
        workouts = [e for e in u["workouts"] if e["day"] == today]
        if not food and not workouts:
            raise Fail(404, "Нет данных за сегодня")
        return {"date": today, "calories": sum(e.get("calories", 0) for e in food),
                "protein_g": sum(e.get("protein_g", 0) for e in food),
                "water_ml": sum(e.get("water_ml", 0) for e in food),
                "workouts_count": len(workouts), "volume_kg": sum(e.get("volume_kg", 0) for e in workouts)}
    if (method, path) == ("POST", "/api/image/generate"):
        prompt, style = str(body.get("prompt", "")).strip(), str(body.get("style", "anime"))
        if not prompt:
            return {"ok": False, "error": "Пустой запрос"}
        return {"ok": True, "style": style, "image_base64": base64.b64encode(image_for(prompt, style)).decode()}
    raise Fail(404, "Нет такого метода: %s %s" % (method, path))


def control(path, body):
    global characters
    if path == "/stub/billing/paid":
        users[body["email"].lower()]["paid_plans"].add(body["plan_id"])
    elif path == "/stub/fitness":
        entry = dict(body, day=datetime.date.today().isoformat())
        users[body["email"].lower()]["food" if body["kind"] == "food" else "workouts"].append(entry)
    elif path == "/stub/characters":
        characters = list(body["characters"])
    else:
        raise Fail(404, "Нет такого метода")
    return {"ok": True}


def main():
    global args
    p = argparse.ArgumentParser(description="Stand-in for the Torsato Cloud API")
    p.add_argument("--port", type=int, default=8765)
    p.add_argument("--latest-code", type=int, default=11)
    p.add_argument("--latest-name")
    p.add_argument("--changelog")
    args = p.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    args.base = "http://127.0.0.1:%d" % server.server_port
    print("listening on " + args.base, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
