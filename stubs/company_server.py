#!/usr/bin/env python3
"""Stand-in for the company server (the real one can't be had here): serves the two calls the app
makes, GET /health and POST /alerts, computed from a JSON data file the user gives it:
  {"serverId": ..., "token": ..., "user": ...,
   "items": [{"code", "text", "assignee", "due": "YYYY-MM-DD", "remind": "YYYY-MM-DD"}],
   "events": [{"n": 1, "kind": "assigned" | "reply", "user", "code", "text"}]}
Usage: company_server.py HOST PORT DATA.json"""
import datetime
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

host, port, path = sys.argv[1], int(sys.argv[2]), sys.argv[3]
with open(path, encoding="utf-8") as f:
    data = json.load(f)


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        raw = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def do_GET(self):
        if self.path != "/health":
            return self.reply(404, {"error": "not found"})
        self.reply(200, {"service": "PML", "serverId": data["serverId"]})

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if self.path != "/alerts":
            return self.reply(404, {"error": "not found"})
        if self.headers.get("Authorization") != "Bearer " + data["token"]:
            return self.reply(401, {"error": "unauthorized"})
        user, cursor = data["user"], body.get("cursor") or 0
        events = [e for e in data["events"] if e["user"] == user and e["n"] > cursor]
        mine = [i for i in data["items"] if i["assignee"] == user]
        today = datetime.date.today().isoformat()
        self.reply(200, {
            "items": [{"kind": e["kind"], "code": e["code"], "text": e["text"]} for e in events],
            "cursor": max([cursor] + [e["n"] for e in data["events"]]),
            "today": today,
            "dueToday": sum(1 for i in mine if i.get("due") == today),
            "remindToday": sum(1 for i in mine if i.get("remind") == today),
            "mine": len(mine),
        })

    def log_message(self, fmt, *args):
        sys.stderr.write("company server: " + fmt % args + "\n")


ThreadingHTTPServer((host, port), Handler).serve_forever()
