"""Stand-in for the app's own REST backend (the string resource `adres`), which can't be had here.

A small working replacement written from the app's callers: accounts with MD5 passwords, fresh
bearer tokens, user profiles and beep-test results, all kept in memory while it runs.
Start: python3 stubs/api_server.py [port]   (default 8080)
"""
import itertools
import json
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from threading import Lock
from urllib.parse import parse_qs

UNIVERSITIES = ["Akademia Wychowania Fizycznego", "Politechnika", "Uniwersytet Medyczny"]
COUNTRIES = ["Polska", "Czechy", "Niemcy", "Słowacja"]

users = {}      # nick -> {"pass": md5 hex, "email": ...}
tokens = {}     # token -> nick
profiles = {}   # nick -> the profile last stored by /user_update
results = []    # {"id", "nick", "data", "vo2max", "zaliczenie"}, oldest first
ids = itertools.count(1)
lock = Lock()


def new_token(nick):
    token = secrets.token_hex(16)
    tokens[token] = nick
    return {"token": token}


def vo2max(speed):
    """Adult 20 m shuttle-run formula (algorithm 1): VO2max from the km/h of the last stage."""
    return round(6.0 * speed - 24.4, 2)


def own_result(nick, form):
    rid = form.get("id", "")
    for record in results:
        if str(record["id"]) == rid and record["nick"] == nick:
            return record
    return None


def test_update(nick, form):
    record = own_result(nick, form)
    if record is None:
        return "FALSE"
    record["zaliczenie"] = form.get("zaliczenie") == "true"
    return "TRUE"


def test_delete(nick, form):
    record = own_result(nick, form)
    if record is None:
        return "FALSE"
    results.remove(record)
    return "TRUE"


def add_test(nick, form):
    data = json.loads(form["json"])
    record = {"id": next(ids), "nick": nick, "data": data,
              "vo2max": vo2max(float(data.get("speed", 0))), "zaliczenie": False}
    results.append(record)
    return {"plec": (profiles.get(nick) or {}).get("plec", ""), "vo2max": record["vo2max"],
            "id": record["id"]}


def user_tests(nick, form):
    return [{"id": r["id"], "data": r["data"], "vo2max": r["vo2max"], "zaliczenie": r["zaliczenie"],
             "algorytm_vo2max": 1} for r in results if r["nick"] == nick]


def user_get(nick, form):
    return {"user": profiles.get(nick), "uczelnie_tab": UNIVERSITIES, "kraj_tab": COUNTRIES}


def user_update(nick, form):
    profiles[nick] = json.loads(form["data"])
    return "TRUE"


WITH_TOKEN = {"/user_get": user_get, "/user_update": user_update, "/test": add_test,
              "/test_update": test_update, "/test_delete": test_delete, "/user_tests": user_tests}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode("utf-8")
        form = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        with lock:
            status, answer = self.route(form)
        data = answer if isinstance(answer, str) else json.dumps(answer, ensure_ascii=False)
        self.reply(status, data.encode("utf-8"))

    def route(self, form):
        if self.path == "/user":
            if not form.get("nick") or form["nick"] in users:
                return 400, ""
            users[form["nick"]] = {"pass": form.get("pass", ""), "email": form.get("email", "")}
            return 200, new_token(form["nick"])
        if self.path == "/token":
            user = users.get(form.get("username", ""))
            if user is None or user["pass"] != form.get("password"):
                return 400, ""
            return 200, new_token(form["username"])
        handler = WITH_TOKEN.get(self.path)
        if handler is None:
            return 404, ""
        auth = self.headers.get("Authorization", "")
        nick = tokens.get(auth[len("Bearer "):]) if auth.startswith("Bearer ") else None
        if nick is None:
            return 401, ""
        try:
            return 200, handler(nick, form)
        except (KeyError, ValueError):
            return 400, ""

    def reply(self, status, data):
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
