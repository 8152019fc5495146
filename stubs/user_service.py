#!/usr/bin/env python3
"""Stand-in for the remote user service (User.pullUrl): JSON-RPC 2.0 over HTTP POST on localhost.

usage: user_service.py PORT CLIENT_ID CLIENT_SECRET USERS_FILE
people/authorize [clientId, clientSecret] -> true and a session cookie when the pair is this
server's own, else false. people/get_user [card_no] -> with that session {card_no, name} from the
users file (a line "card_no name" a user), null for a card it lacks; without it -> an error."""
import http.server
import json
import secrets
import sys

port, client_id, client_secret, users_file = int(sys.argv[1]), sys.argv[2], sys.argv[3], sys.argv[4]
sessions = set()


def find_user(card):
    with open(users_file, encoding="utf-8") as f:
        for line in f:
            parts = line.split(None, 1)
            if len(parts) == 2 and parts[0] == card:
                return {"card_no": card, "name": parts[1].strip()}
    return None


class Handler(http.server.BaseHTTPRequestHandler):
    def session(self):
        for part in (self.headers.get("Cookie") or "").split(";"):
            name, _, value = part.strip().partition("=")
            if name == "session":
                return value
        return None

    def do_POST(self):
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        method, params = request.get("method"), request.get("params") or []
        reply = {"jsonrpc": "2.0", "id": request.get("id")}
        cookie = None
        if method == "people/authorize":
            reply["result"] = params == [client_id, client_secret]
            if reply["result"]:
                cookie = secrets.token_hex(16)
                sessions.add(cookie)
        elif method == "people/get_user" and params:
            if self.session() in sessions:
                reply["result"] = find_user(str(params[0]))
            else:
                reply["error"] = {"code": 401, "message": "not authorized"}
        else:
            reply["error"] = {"code": -32601, "message": "Method not found"}
        body = json.dumps(reply).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        if cookie:
            self.send_header("Set-Cookie", "session=%s; Path=/" % cookie)
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = http.server.ThreadingHTTPServer(("localhost", port), Handler)
    print("listening on %d" % port, flush=True)
    server.serve_forever()
