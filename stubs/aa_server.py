#!/usr/bin/env python3
"""Stand-in for the account aggregator (AA) server and the lending system's callback service.

Not the real AA: a small replacement so that the service can be tried and run here in live mode.
It keeps its state in memory and serves the paths that src/main/resources/data.sql seeds:

  POST /aa/user/login                                          -> a fresh token (401 on wrong credentials)
  POST /aa/consent/request                                     -> a new consent handle, PENDING
  GET  /demo/consent?ecreq=..&reqdate=..&fi=..                 -> the user approves: the consent turns ACTIVE
  GET  /aa/consent/status/<consentHandleId>/<custId>           -> PENDING or ACTIVE, with the consentId
  POST /aa/fi/request                                          -> a new FI session for an ACTIVE consent
  GET  /aa/fi/status/<consentId>/<sessionId>/<consentHandle>/<custId>
  GET  /aa/fi/fetch/<custId>/<consentId>/<sessionId>           -> the session's accounts
  POST /callback/consent, POST /callback/data                  -> echoes the notification

Every /aa/ path but login answers 401 unless the bearer token is one it issued.
Usage: python3 stubs/aa_server.py [port]   (default 8089, on 127.0.0.1)
"""
import base64
import hashlib
import json
import os
import secrets
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

USER_ID = os.environ.get("AA_USER_ID", "fiu-user")
PASSWORD = os.environ.get("AA_PASSWORD", "fiu-password")
CLIENT_ID = os.environ.get("CALLBACK_CLIENT_ID", "lending-client")
CLIENT_SECRET = os.environ.get("CALLBACK_CLIENT_SECRET", "lending-secret")

tokens = set()
consents = {}  # consent handle -> {"custId", "status", "consentId"}
sessions = {}  # session id -> {"consentId", "consentHandle", "custId", "from", "to", "status"}


def encode(text):
    return base64.urlsafe_b64encode(text.encode()).decode().rstrip("=")


def decode(text):
    return base64.urlsafe_b64decode(text + "=" * (-len(text) % 4)).decode()


class Handler(BaseHTTPRequestHandler):

    def reply(self, status, payload):
        data = json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def aa_reply(self, header, body):
        self.reply(200, {"header": header or {}, "body": body})

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length) or b"{}")

    def authorized(self):
        auth = self.headers.get("Authorization", "")
        return auth.startswith("Bearer ") and auth[len("Bearer "):] in tokens

    def do_GET(self):
        url = urlparse(self.path)
        parts = [unquote(p) for p in url.path.strip("/").split("/")]
        if url.path == "/demo/consent":
            return self.approve(parse_qs(url.query))
        if not self.authorized():
            return self.reply(401, {"error": "unknown or missing token"})
        if parts[:3] == ["aa", "consent", "status"] and len(parts) == 5:
            consent = consents.get(parts[3])
            if consent is None or consent["custId"] != parts[4]:
                return self.reply(404, {"error": "unknown consent handle"})
            return self.aa_reply(None, {"consentHandle": parts[3], "consentStatus": consent["status"],
                                        "consentId": consent["consentId"]})
        if parts[:3] == ["aa", "fi", "status"] and len(parts) == 7:
            consent_id, session_id, handle, cust_id = parts[3:]
            session = sessions.get(session_id)
            if session is None or (session["consentId"], session["consentHandle"], session["custId"]) != (consent_id, handle, cust_id):
                return self.reply(404, {"error": "unknown FI session"})
            return self.aa_reply(None, {"consentId": consent_id, "sessionId": session_id,
                                        "consentHandle": handle, "custId": cust_id,
                                        "fiRequestStatus": session["status"]})
        if parts[:3] == ["aa", "fi", "fetch"] and len(parts) == 6:
            cust_id, consent_id, session_id = parts[3:]
            session = sessions.get(session_id)
            if session is None or (session["custId"], session["consentId"]) != (cust_id, consent_id):
                return self.reply(404, {"error": "unknown FI session"})
            return self.aa_reply(None, {"custId": cust_id, "consentId": consent_id, "sessionId": session_id,
                                        "dateTimeRangeFrom": session["from"], "dateTimeRangeTo": session["to"],
                                        "accounts": accounts(cust_id, consent_id)})
        self.reply(404, {"error": "no such path"})

    def do_POST(self):
        path = urlparse(self.path).path
        request = self.read_json()
        if path == "/aa/user/login":
            body = request.get("body") or {}
            if body.get("userId") != USER_ID or body.get("password") != PASSWORD:
                return self.reply(401, {"error": "wrong userId or password"})
            token = secrets.token_hex(16)
            tokens.add(token)
            return self.aa_reply(request.get("header"), {"token": token})
        if path in ("/callback/consent", "/callback/data"):
            if self.headers.get("clientId") != CLIENT_ID or self.headers.get("clientSecret") != CLIENT_SECRET:
                return self.reply(401, {"error": "wrong clientId or clientSecret"})
            return self.reply(200, {"received": request})
        if not self.authorized():
            return self.reply(401, {"error": "unknown or missing token"})
        header = request.get("header") or {}
        body = request.get("body") or {}
        if path == "/aa/consent/request":
            handle = str(uuid.uuid4())
            consents[handle] = {"custId": body.get("custId"), "status": "PENDING", "consentId": None}
            return self.aa_reply(header, {"consentHandle": handle, "encryptedRequest": encode(handle),
                                          "requestDate": header.get("ts"), "encryptedFiuId": encode(USER_ID)})
        if path == "/aa/fi/request":
            for handle, consent in consents.items():
                if consent["status"] == "ACTIVE" and consent["consentId"] == body.get("consentId"):
                    session_id = str(uuid.uuid4())
                    sessions[session_id] = {"consentId": consent["consentId"], "consentHandle": handle,
                                            "custId": consent["custId"], "from": body.get("dateTimeRangeFrom"),
                                            "to": body.get("dateTimeRangeTo"), "status": "READY"}
                    return self.aa_reply(header, {"consentId": consent["consentId"], "sessionId": session_id,
                                                  "dateTimeRangeFrom": body.get("dateTimeRangeFrom"),
                                                  "dateTimeRangeTo": body.get("dateTimeRangeTo")})
            return self.reply(404, {"error": "no ACTIVE consent with that consentId"})
        self.reply(404, {"error": "no such path"})

    def approve(self, query):
        if not all(key in query for key in ("ecreq", "reqdate", "fi")):
            return self.reply(400, {"error": "ecreq, reqdate and fi are needed"})
        try:
            handle = decode(query["ecreq"][0])
        except ValueError:
            return self.reply(400, {"error": "ecreq is not one this server issued"})
        consent = consents.get(handle)
        if consent is None:
            return self.reply(404, {"error": "unknown consent request"})
        if consent["status"] != "ACTIVE":
            consent.update(status="ACTIVE", consentId=str(uuid.uuid4()))
        self.reply(200, {"consentHandle": handle, "consentStatus": "ACTIVE", "consentId": consent["consentId"]})


def accounts(cust_id, consent_id):
    digest = hashlib.sha256((cust_id + consent_id).encode()).hexdigest()
    digits = str(int(digest, 16))
    return [{"linkRef": digest[:12], "maskedAccNumber": "XXXXXX" + digits[:4], "type": "SAVINGS",
             "balance": "%d.%02d" % (int(digits[4:10]), int(digits[10:12]))},
            {"linkRef": digest[12:24], "maskedAccNumber": "XXXXXX" + digits[12:16], "type": "CURRENT",
             "balance": "%d.%02d" % (int(digits[16:22]), int(digits[22:24]))}]


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
