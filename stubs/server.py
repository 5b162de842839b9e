#!/usr/bin/env python3
"""A stand-in for the school's server, for running and testing the app here; keeps all in memory.
python3 stubs/server.py [port] [district-username:password]"""
import json, sys, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

db = {k: [] for k in "users schools years classes students enrollments records invitations".split()}
tokens, logins, done = {}, {}, set()
# first part of a path: a deputy's permission/other roles that read/roles that write; a manager may all but district/*
RULES = {"years": "classes/deputy teacher student/", "classes": "classes/teacher student/", "enrollments": "students/teacher student/",
    "records": "reports/teacher student/teacher", "students": "students//", "promotions": "students//", "staff": "staff//",
    "access": "/district/district", "district": "/district/district"}
# what a collection takes: a text, or the id of a row of another collection
FIELDS = {"years": {"name": 0}, "classes": {"name": 0, "year_id": "years"}, "students": {"name": 0},
     "enrollments": {"student_id": "students", "class_id": "classes"}, "records": {"enrollment_id": "enrollments", "kind": 0, "value": 0}}
STATUS = {"promote": "promoted", "repeat": "repeated", "graduate": "graduated"}


class Fail(Exception): pass
def fail(*args): raise Fail(*args)
def new(table, **row): row["id"] = uuid.uuid4().hex[:8]; db[table].append(row); return row
def show(rows): return [{k: v for k, v in r.items() if k[0] != "_"} for r in rows]
def text(b, n): return b[n] if str(b.get(n) or "").strip() else fail(400, n + " is required")
def mine(table, s): return [r for r in db[table] if r["_s"] == s]
def find(table, s, id): return next((r for r in mine(table, s) if r["id"] == id), None) or fail(404, "unknown " + table)
def sign_in(u): t = uuid.uuid4().hex; tokens[t] = u; return {"token": t, "user": show([u])[0]}


def auth(path, b):
  if path == "auth/login":
    password, u = logins.get(text(b, "username"), (0, 0))
    return sign_in(u) if password == text(b, "password") else fail(401, "wrong username or password")
  name, username, password = (text(b, n) for n in ("name", "username", "password"))
  if username in logins: fail(409, "username taken")
  if path == "auth/register": inv = {"role": "manager", "permissions": [], "_s": new("schools", name=text(b, "school"))["id"]}
  else:
    inv = next((i for i in db["invitations"] if i["code"] == text(b, "code") and not i["used"]), None) or fail(404, "unknown code")
    inv["used"] = True
  # a district's invitation makes its school
  s = new("schools", name=inv["school"], _d=inv["_s"])["id"] if inv.get("school") else inv["_s"]
  logins[username] = password, new("users", name=name, role=inv["role"], permissions=inv["permissions"], _s=s)
  return sign_in(logins[username][1])


def promote(s, b, commit):
  if commit and b.get("confirmed") is not True: fail(400, "confirmed is required")
  year, todo = find("years", s, text(b, "target_year_id"))["id"], []
  for it in b.get("items") or []:
    e, action = find("enrollments", s, it.get("enrollment_id")), it.get("action")
    c = None if action == "graduate" else find("classes", s, it.get("target_class_id"))
    if action not in STATUS or c and c["year_id"] != year: fail(400, "an item needs an action and a class of the target year")
    todo.append((e, STATUS[action], c))
  if commit and b.get("request_id") not in done:
    done.add(b.get("request_id"))
    for e, status, c in todo:
      e["status"] = status
      if c: new("enrollments", student_id=e["student_id"], class_id=c["id"], status="active", _s=s)
  return {"count": len(todo)}


def route(path, b, token):
  if path in ("auth/register", "auth/login", "auth/accept-invitation"): return auth(path, b)
  u = tokens.get(token[7:]) or fail(401, "unknown token")
  s, head, role = u["_s"], path.split("/")[0], u["role"]
  if path == "me": return {"user": show([u])[0], "school": (show(x for x in db["schools"] if x["id"] == s) or [None])[0], "permissions": u["permissions"]}
  if path == "auth/logout": return tokens.pop(token[7:]) and {}
  perm, readers, writers = RULES.get(head, "//").split("/")
  if not (role == "manager" and head != "district" or role == "deputy" and perm in u["permissions"]
      or role in (readers if b is None else writers).split()) or path == "access/summary" and role != "manager":
    fail(403, "not allowed")
  staff, schools = show(r for r in mine("users", s) if r["role"] != "student"), [x for x in db["schools"] if x.get("_d") == s]
  if path.endswith("/history"):
    st = find("students", s, path.split("/")[1]); es = [e for e in mine("enrollments", s) if e["student_id"] == st["id"]]
    return {"student": show([st])[0], "enrollments": show(es), "records": show(r for r in mine("records", s) if r["enrollment_id"] in {e["id"] for e in es})}
  if head == "promotions": return promote(s, b, path.endswith("commit"))
  if path == "staff": return staff
  if path == "access/summary": return {"staff": len(staff), "students": len(mine("students", s)), "invitations": len(mine("invitations", s))}
  if path == "district/schools": return [{"id": x["id"], "name": x["name"], "students": len(mine("students", x["id"]))} for x in schools]
  if path == "district/overview": return {"schools": len(schools), **{k: sum(len(mine(k, x["id"])) for x in schools) for k in ("students", "classes")}}
  if path == "access/invitations":
    if b is None: return show(mine("invitations", s))
    district = role == "district"
    if not district and b.get("role") not in ("deputy", "teacher", "student"): fail(400, "role is required")
    return show([new("invitations", code=uuid.uuid4().hex[:8], used=False, _s=s, role="manager" if district else b["role"],
            permissions=[] if district else list(b.get("permissions") or []), school=text(b, "school") if district else "")])[0]
  if path not in FIELDS: fail(404, "unknown path")
  if b is None: return show(mine(path, s))
  old = [r for r in mine(path, s) if path == "records" and r["_r"] == b.get("request_id")]
  row = {f: find(t, s, b.get(f))["id"] if t else text(b, f) for f, t in FIELDS[path].items()}
  return show(old or [new(path, _s=s, _r=b.get("request_id"), **row, **({"status": "active"} if path == "enrollments" else {}))])[0]


class Handler(BaseHTTPRequestHandler):
  def log_message(self, *args): pass
  def do_POST(self): self.do_GET(json.loads(self.rfile.read(int(self.headers["Content-Length"])) or "{}"))

  def do_GET(self, body=None):
    try: status, out = 200, route(self.path.strip("/"), body, self.headers.get("Authorization", ""))
    except Fail as e: status, out = e.args[0], {"detail": e.args[1]}
    data = json.dumps(out).encode()
    self.send_response(status); self.send_header("Content-Length", str(len(data))); self.end_headers(); self.wfile.write(data)


if __name__ == "__main__":
  if len(sys.argv) > 2:
    name, password = sys.argv[2].split(":", 1)
    logins[name] = password, new("users", name=name, role="district", permissions=[], _s=uuid.uuid4().hex)
  server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8000), Handler)
  print("school server ready on port %d" % server.server_port, flush=True)
  server.serve_forever()
