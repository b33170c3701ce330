#!/usr/bin/env python3
"""
Stand-in for the app's own backend (api.service.example, ApiUrls), which cannot be had: a small HTTP server
that keeps its state in memory and answers every endpoint the app calls, with the fields its callers send and read.

Start it by hand (python3, standard library only):
    python3 stubs/backend/server.py --port 18080 [--chat-domain messaging.example]
and point the app at it with -Dseltavia.api.scheme=http:// -Dseltavia.api.host=127.0.0.1:18080.
The SMS a sign-up would send is printed to its output: "SMS to <number>: SeltaVia verification code: NNNNN".
With SELTAVIA_PROSODYCTL set (e.g. "prosodyctl --config /path/prosody.cfg.lua"), registering a number also
creates (or, registering again, re-passwords) its XMPP account: $SELTAVIA_PROSODYCTL register <user> <domain> <pass>,
and submitting an enclosure creates its pubsub node: $SELTAVIA_PROSODYCTL node <node_name>.

Places: lat/long where given, else the user's last POST user/update/enclosure; "near" is within NEAR_KM.
Rules it keeps: every call but register/verify carries valid client_key/client_secret (else success false);
a post is rated once and not by its owner; posts, comments and images are deleted by their owner only;
whoever submits an enclosure (POST area) is its admin: posts inside it carry its node, and its admin may
strike them and their comments (report/admin); an enclosure is verified once it has three subscribers.
Images are served back at GET /v1/image/<id>, without credentials, as NetworkImageView loads them.
"""
import argparse, json, math, os, random, re, secrets, shlex, subprocess, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit

PAGE = 25                  # ApiUrls.pageSize
NEAR_KM = 10               # how far "near" a location reaches
CODE_SECONDS = 120         # how long a verification code holds (VerifyFragment's countdown)
REPORT_TYPES = {"REPORT_INCORRECT", "REPORT_SPAM", "REPORT_PROFANITY", "REPORT_PRVACY_HARASSMENT"}
MENTION = re.compile(r"@\[\[([^\]]+)\]\[([^\]]*)\]\]")

lock = threading.Lock()
users, by_key, posts, comments, notes, areas, images = {}, {}, {}, {}, [], {}, {}
counter = [0]
args = None


def log(text):
    print(text, flush=True)


def next_id():
    counter[0] += 1
    return counter[0]


def fail(msg, err="ERROR"):
    return {"success": False, "msg": msg, "err": err}


def name(u):
    user = users.get(u)
    if user and user["first_name"] and user["last_name"]:
        return user["first_name"] + " " + user["last_name"]
    return u.split("@")[0]


def km(lat1, lon1, lat2, lon2):
    p1, p2, dl = math.radians(lat1), math.radians(lat2), math.radians(lon2 - lon1)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 12742 * math.asin(math.sqrt(a))


def geohash(lat, lon, n=6):
    ranges, bits = [[-180.0, 180.0], [-90.0, 90.0]], ""
    for i in range(n * 5):
        r, v = ranges[i % 2], (lon, lat)[i % 2]
        mid = (r[0] + r[1]) / 2
        bits += "1" if v >= mid else "0"
        r[0 if v >= mid else 1] = mid
    return "".join("0123456789bcdefghjkmnpqrstuvwxyz"[int(bits[i:i + 5], 2)] for i in range(0, len(bits), 5))


def inside(ring, lat, lon):
    # ray casting over the polygon's ring of [lon, lat] points
    hit = False
    for (x1, y1), (x2, y2) in zip(ring, ring[1:] + ring[:1]):
        if (y1 > lat) != (y2 > lat) and lon < x1 + (lat - y1) * (x2 - x1) / (y2 - y1):
            hit = not hit
    return hit


def location(q):
    try:
        return float(q["lat"]), float(q["long"])
    except (KeyError, ValueError):
        return None


def near_areas(lat, lon):
    return [a for a in areas.values() if inside(a["ring"], lat, lon) or km(lat, lon, *a["center"]) <= NEAR_KM]


def node_of(lat, lon):
    return next((a["node_name"] for a in areas.values() if inside(a["ring"], lat, lon)), None)


def is_admin(u, node):
    return node is not None and node in areas and areas[node]["admin"] == u


def area_json(a):
    return {"area_name": a["area_name"], "node_name": a["node_name"], "is_verified": int(len(a["subscribers"]) >= 3)}


def prosodyctl(what, *words):
    if os.environ.get("SELTAVIA_PROSODYCTL"):
        done = subprocess.run(shlex.split(os.environ["SELTAVIA_PROSODYCTL"]) + list(words), capture_output=True, text=True)
        log("XMPP %s: %s" % (what, "ok" if done.returncode == 0 else done.stderr + done.stdout))


def xmpp_account(user, password):
    prosodyctl("account %s@%s" % (user, args.chat_domain), "register", user, args.chat_domain, password)


class Request:
    def __init__(self, handler, body):
        parts = urlsplit(handler.path)
        self.path, self.host = parts.path.rstrip("/"), handler.headers.get("Host", "127.0.0.1")
        self.q = {k: v[0] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
        self.raw, self.type = body, handler.headers.get("Content-Type", "")
        try:
            self.json = json.loads(body) if body and "json" in self.type else {}
        except ValueError:
            self.json = {}
        self.json = self.json if isinstance(self.json, dict) else {}
        self.user = None

    def url(self, **params):
        q = {k: v for k, v in self.q.items() if k not in ("client_key", "client_secret")}
        q.update(params)
        return "http://%s%s?%s" % (self.host, self.path, urlencode(q))

    def page(self, items, key):
        try:
            n = max(1, int(self.q["page"]))
        except (KeyError, ValueError):
            n = 1
        out = {"success": True, key: items[(n - 1) * PAGE:n * PAGE]}
        if n * PAGE < len(items):
            out["next"] = self.url(page=n + 1)
        if n > 1:
            out["prev"] = self.url(page=n - 1)
        return out


# --- sign-up -------------------------------------------------------------------------------------------------

def register(r):
    digits = re.sub(r"\D", "", r.q.get("ph_num", ""))
    if not 6 <= len(digits) <= 15:
        return fail("Please enter a valid phone number.")
    u = digits + "@" + args.chat_domain
    now = int(time.time())
    user = users.setdefault(u, {"username": u, "number": r.q["ph_num"], "verified": False, "key": None,
                                "secret": None, "first_name": None, "last_name": None, "joined": now, "updated": now,
                                "where": None, "push_token": None, "codes": set(), "referred_by": None,
                                "noti_seen": 0})
    user["password"] = secrets.token_hex(10)
    user["code"], user["code_time"] = "%05d" % random.randrange(100000), now
    xmpp_account(digits, user["password"])
    log("SMS to %s: SeltaVia verification code: %s" % (r.q["ph_num"], user["code"]))
    return {"success": True, "username": u, "password": user["password"]}


def checked_code(r):
    user = users.get(re.sub(r"\D", "", r.q.get("ph_num", "")) + "@" + args.chat_domain)
    if user and user.get("code") and r.q.get("ver_code") == user["code"] \
            and time.time() - user["code_time"] <= CODE_SECONDS:
        return user
    return None


def signed_in(user, confirmed=False):
    if user["key"]:
        by_key.pop(user["key"], None)           # the other device's credentials end here
    if confirmed:
        user["push_token"] = None
        user["codes"].add("REFRESH_PUSH_TOKEN")
    new_user, user["verified"], user["code"] = not user["verified"], True, None
    user["key"], user["secret"] = secrets.token_hex(16), secrets.token_hex(24)
    by_key[user["key"]] = user["username"]
    return {"success": True, "is_new_user": new_user, "creds": {
        "client_key": user["key"], "client_secret": user["secret"], "first_name": user["first_name"],
        "last_name": user["last_name"], "username": user["username"]}}


def verify(r):
    user = checked_code(r)
    if not user:
        return fail("Invalid verification code.", "INVALID_CODE")
    if user["verified"] and r.q.get("client_key") != user["key"]:
        return {"success": True, "msg": "Number registered on another device",
                "prompt": {"msg": "This number is in use on another device. Move your account to this device?",
                           "url": "verify/confirm"}}
    return signed_in(user)


def confirm(r):
    user = checked_code(r)
    return signed_in(user, True) if user else fail("Invalid verification code.", "INVALID_CODE")


def creds(r):
    return {"success": True, "username": r.user["username"]}


def action(r):
    user = r.user
    codes = [] if user["first_name"] and user["last_name"] else ["PROFILE_NOT_COMPLETE"]
    if "REFRESH_PUSH_TOKEN" in user["codes"]:
        user["codes"].discard("REFRESH_PUSH_TOKEN")
        codes.append("REFRESH_PUSH_TOKEN")
    out = {"success": True, "noti_count": sum(1 for n in notes if n["to"] == user["username"]
                                                and n["notification_id"] > user["noti_seen"])}
    if codes:
        out["codes"] = codes
    return out


# --- users ---------------------------------------------------------------------------------------------------

def get_user(r):
    u = r.q.get("uname") or r.user["username"]
    user = users.get(u)
    if not user or not user["verified"]:
        return fail("No such user.")
    mine = [p for p in posts.values() if p["owner"] == u]
    return {"success": True, "username": u, "time_of_joining": user["joined"], "img_src_url": None,
            "user_type": "admin" if any(a["admin"] == u for a in areas.values()) else "user",
            "performance_index": sum(performance(p) for p in mine), "updated_time": user["updated"],
            "first_name": user["first_name"], "last_name": user["last_name"], "is_blocked": 0}


def user_name(r):
    first, last = r.q.get("first_name", "").strip(), r.q.get("last_name", "").strip()
    if not first or not last:
        return fail("Please enter your first and last name.")
    r.user.update(first_name=first, last_name=last, updated=int(time.time()))
    return {"success": True}


def delete_user(r):
    u = r.user["username"]
    by_key.pop(r.user["key"], None)
    del users[u]
    for slug in [s for s, p in posts.items() if p["owner"] == u]:
        drop_post(slug)
    for slug in comments:
        comments[slug] = [c for c in comments[slug] if c["owner"] != u]
    notes[:] = [n for n in notes if u not in (n["to"], n["owner"])]
    for i in [i for i, img in images.items() if img["owner"] == u]:
        del images[i]
    return {"success": True, "msg": "Your account has been deleted."}


def update_enclosure(r):
    where = location(r.q)
    if not where:
        return fail("Location missing.")
    r.user["where"] = where
    return {"success": True, "nodes": [area_json(a) for a in areas.values() if inside(a["ring"], *where)]}


def push_token(r):
    if not r.json.get("token"):
        return fail("Token missing.")
    r.user["push_token"] = (r.json["token"], r.json.get("type"))
    r.user["codes"].discard("REFRESH_PUSH_TOKEN")
    return {"success": True}


def referrer(r):
    ref = r.q.get("user_ref", "")
    referrer_user = users.get(ref) or users.get(ref + "@" + args.chat_domain)
    if not referrer_user or referrer_user is r.user:
        return fail("Unknown referral.")
    if r.user["referred_by"]:
        return fail("A referral has already been recorded.")
    r.user["referred_by"] = (referrer_user["username"], r.q.get("ref_timestamp"))
    return {"success": True}


def activity(r):
    u = r.user["username"]
    mine = [c for cs in comments.values() for c in cs if c["owner"] == u]
    mine.sort(key=lambda c: -c["id"])
    return r.page([entry(c, "comment_post_reply" if c["mentions"] else "comment_post") for c in mine],
                  "activities")


# --- posts ---------------------------------------------------------------------------------------------------

def performance(p):
    return sum(1 if v else -1 for v in p["ratings"].values())


def image_url(r, image_id):
    return "http://%s/v1/image/%s" % (r.host, image_id) if image_id in images else None


def post_json(r, p, full=False):
    u = r.user["username"]
    img = image_url(r, p["image_id"])
    out = {"slug": p["slug"], "header": p["header"], "created_date_epoch": p["created"],
           "updated_date_epoch": p["updated"], "campaign_performance": performance(p),
           "reach": "PRIVATE" if p["node"] else "PUBLIC", "geohash": p["geohash"], "img_url": img,
           "img_url_thumbnail": img, "unique_views": len(p["viewers"]),
           "is_admin_activity": int(is_admin(p["owner"], p["node"])), "is_self_admin": int(is_admin(u, p["node"])),
           "is_blocked": int(p["blocked"])}
    if full:
        ratings = list(p["ratings"].values())
        out.update(success=True, description=p["description"], tag=p["owner"], owner=name(p["owner"]),
                   is_archived="0", is_broadcast="0", origin_location_node=p["node"],
                   campaign_start_date=p["created"], campaign_end_date=p["created"] + 30 * 86400,
                   accepted_count=ratings.count(1), rejected_count=ratings.count(0), type="POST",
                   self_rating=p["ratings"].get(u), img_src_url=None)
    return out


def find_post(r):
    p = posts.get(r.q.get("slug"))
    return p if p and (not p["blocked"] or p["owner"] == r.user["username"]) else None


def add_post(r):
    where = location(r.q)
    header = r.q.get("header", "").strip()
    if not header or not where:
        return fail("A post needs a header and a location.")
    image_id = r.q.get("image_id")
    if image_id and (image_id not in images or images[image_id]["owner"] != r.user["username"]):
        return fail("No such image.")
    now, seq = int(time.time()), next_id()
    slug = "c%d%s" % (seq, secrets.token_hex(3))
    posts[slug] = {"slug": slug, "seq": seq, "owner": r.user["username"], "header": header,
                   "description": r.q.get("description", ""), "lat": where[0], "long": where[1],
                   "node": node_of(*where), "geohash": geohash(*where), "image_id": image_id, "created": now,
                   "updated": now, "ratings": {}, "reports": {}, "viewers": set(), "blocked": False}
    comments[slug] = []
    return {"success": True, "slug": slug, "msg": "Your post has been added."}


def get_post(r):
    p = find_post(r)
    if not p:
        return fail("The post does not exist.")
    if p["owner"] != r.user["username"]:
        p["viewers"].add(r.user["username"])
    return post_json(r, p, True)


def drop_post(slug):
    posts.pop(slug)
    comments.pop(slug, None)
    notes[:] = [n for n in notes if n["slug_1"] != slug]


def delete_post(r):
    p = find_post(r)
    if not p or p["owner"] != r.user["username"]:
        return fail("Only your own post can be deleted.")
    drop_post(p["slug"])
    return {"success": True, "msg": "Your post has been deleted."}


def listing(r, chosen):
    return r.page([post_json(r, p) for p in sorted(chosen, key=lambda p: -p["seq"])], "campaigns")


def all_posts(r):
    where = location(r.q) or r.user["where"]
    if not where:
        return {"success": False, "msg": "Your location is not known.", "err": "LOCATION_MISSING",
                "prompt": "Please check whether your location services are enabled."}
    node = r.q.get("node")
    return listing(r, [p for p in posts.values() if not p["blocked"] and (p["node"] == node if node else
                                                                          km(p["lat"], p["long"], *where) <= NEAR_KM)])


def self_posts(r):
    return listing(r, [p for p in posts.values() if p["owner"] == r.user["username"]])


def enclosure_posts(r):
    node = r.q.get("node_name")
    if node not in areas:
        return fail("No such enclosure.")
    return listing(r, [p for p in posts.values() if p["node"] == node and not p["blocked"]])


def rate(r):
    p, u = find_post(r), r.user["username"]
    if not p or r.q.get("rating") not in ("0", "1"):
        return fail("Could not rate this post.")
    if p["owner"] == u:
        return fail("You cannot rate your own post.")
    if u in p["ratings"]:
        return fail("You have already rated this post.")
    p["ratings"][u] = int(r.q["rating"])
    full = post_json(r, p, True)
    return {k: full[k] for k in ("success", "campaign_performance", "accepted_count", "rejected_count", "self_rating")}


def report(r, target, owner, node, admin):
    # records the report; an answer instead when it is not one to record
    u, kind = r.user["username"], r.json.get("type")
    if kind not in REPORT_TYPES:
        return fail("Please choose what is wrong.")
    if owner == u:
        return fail("You cannot report your own.")
    if admin and not is_admin(u, node):
        return fail("Only the enclosure's admin can strike this.")
    if u in target["reports"]:
        return {"success": True, "msg": "You have already reported this."}
    target["reports"][u] = (kind, r.json.get("review", ""))


def report_post(r, admin=False):
    p = find_post(r)
    if not p:
        return fail("The post does not exist.")
    answer = report(r, p, p["owner"], p["node"], admin)
    if answer:
        return answer
    p["blocked"] = p["blocked"] or admin
    return {"success": True, "msg": "The post has been struck." if admin else "Thank you, the post has been reported."}


# --- comments ------------------------------------------------------------------------------------------------

def entry(c, kind, to=None):
    p = c["post"]
    return {"notification_id": c["id"], "owner": c["owner"], "owner_user_name": name(c["owner"]),
            "recipient_array": [{"recipient": m, "recipient_user_name": name(m)} for m in (to or c["mentions"])],
            "created_time_epoch": c["timestamp"], "type": kind, "misc": c["comment"], "slug_1": p["slug"],
            "slug_2": c["cmt_slug"], "thread_owner": p["owner"], "thread_owner_user_name": name(p["owner"])}


def find_comment(r):
    p = find_post(r)
    cs = comments.get(p["slug"], []) if p else []
    return p, next((c for c in cs if c["cmt_slug"] == r.q.get("cmt_slug") and not c["struck"]), None)


def get_comments(r):
    p = find_post(r)
    if not p:
        return fail("The post does not exist.")
    shown = [c for c in reversed(comments[p["slug"]]) if not c["struck"]]
    mark = r.q.get("cmt_slug")
    out = r.page([{"owner": c["owner"], "timestamp": c["timestamp"], "comment": c["comment"],
                   "cmt_slug": c["cmt_slug"], "first_name": users[c["owner"]]["first_name"],
                   "last_name": users[c["owner"]]["last_name"], "highlight": int(c["cmt_slug"] == mark),
                   "is_admin_activity": int(is_admin(c["owner"], p["node"]))} for c in shown],
                 "comments")
    out["is_self_admin"] = int(is_admin(r.user["username"], p["node"]))
    return out


def add_comment(r):
    p, u = find_post(r), r.user["username"]
    text = str(r.json.get("comment", "")).strip()
    if not p or not text:
        return fail("Could not post the comment.")
    mentions = list(dict.fromkeys(m for m, _ in MENTION.findall(text) if m in users and m != u))
    n = next_id()
    c = {"id": n, "cmt_slug": "m%d" % n, "post": p, "owner": u, "comment": text, "timestamp": int(time.time()),
         "mentions": mentions, "reports": {}, "struck": False}
    comments[p["slug"]].append(c)
    for m in mentions:
        notes.append(dict(entry(c, "comment_post_reply", [m]), to=m))
    if p["owner"] != u and p["owner"] not in mentions:
        notes.append(dict(entry(c, "comment_post", [p["owner"]]), to=p["owner"]))
    return {"success": True, "cmt_slug": c["cmt_slug"]}


def delete_comment(r):
    p, c = find_comment(r)
    if not c or c["owner"] != r.user["username"]:
        return fail("Only your own comment can be deleted.")
    comments[p["slug"]].remove(c)
    notes[:] = [n for n in notes if n["slug_2"] != c["cmt_slug"]]
    return {"success": True}


def report_comment(r, admin=False):
    p, c = find_comment(r)
    if not c:
        return fail("The comment does not exist.")
    answer = report(r, c, c["owner"], p["node"], admin)
    if answer:
        return answer
    c["struck"] = admin
    return {"success": True, "msg": "The comment has been struck." if admin else "Thank you, the comment has been reported."}


def marquee(r):
    u = r.user["username"]
    mine = [{k: v for k, v in n.items() if k != "to"} for n in reversed(notes) if n["to"] == u]
    if "page" not in r.q and mine:
        r.user["noti_seen"] = max(r.user["noti_seen"], mine[0]["notification_id"])
    return r.page(mine, "notifications")


# --- areas ---------------------------------------------------------------------------------------------------

def get_areas(r):
    where = location(r.q) or r.user["where"]
    if not where:
        return fail("Location missing.")
    return {"success": True, "nodes": [area_json(a) for a in near_areas(*where)]}


def add_area(r):
    f = r.json
    try:
        ring = [[float(x), float(y)] for x, y in f["geometry"]["coordinates"][0]]
        area_name = f["properties"]["area_name"].strip()
        assert f["type"] == "Feature" and f["geometry"]["type"] == "Polygon" and len(ring) >= 4 \
            and ring[0] == ring[-1] and area_name
    except (KeyError, TypeError, ValueError, IndexError, AttributeError, AssertionError):
        return fail("Please submit the enclosure as a GeoJSON Feature with a closed Polygon and an area_name.")
    node = "node-%d-%s" % (next_id(), secrets.token_hex(3))
    center = (sum(y for x, y in ring[:-1]) / (len(ring) - 1), sum(x for x, y in ring[:-1]) / (len(ring) - 1))
    areas[node] = {"node_name": node, "area_name": area_name, "ring": ring[:-1], "center": center,
                   "admin": r.user["username"], "subscribers": {r.user["username"]}}
    for p in posts.values():
        if not p["node"] and inside(ring[:-1], p["lat"], p["long"]):
            p["node"] = node
    prosodyctl("pubsub node " + node, "node", node)
    return {"success": True, "node_name": node, "msg": "The enclosure has been submitted."}


def subscription(r, on):
    a = areas.get(r.json.get("node_name"))
    if not a:
        return fail("No such enclosure.")
    (a["subscribers"].add if on else a["subscribers"].discard)(r.user["username"])
    return {"success": True}


def enlist(r):
    u, where = r.user["username"], location(r.q) or r.user["where"]
    mine = [a for a in areas.values() if u in a["subscribers"]]
    others = [a for a in (near_areas(*where) if where else []) if u not in a["subscribers"]]
    return {"success": True, "subscribed": [area_json(a) for a in mine],
            "unsubscribed": [area_json(a) for a in others]}


# --- images --------------------------------------------------------------------------------------------------

def add_image(r):
    m = re.search(r"boundary=\"?([^\";]+)", r.type)
    for part in r.raw.split(b"--" + m.group(1).encode()) if m else []:
        head, _, data = part.partition(b"\r\n\r\n")
        if b'name="userPhoto"' in head and data:
            image_id = "i%d%s" % (next_id(), secrets.token_hex(4))
            images[image_id] = {"owner": r.user["username"], "data": data[:-2] if data.endswith(b"\r\n") else data}
            return 201, {"success": True, "image_id": image_id, "img_url": image_url(r, image_id)}
    return fail("No photo (multipart field userPhoto) was sent.")


def delete_image(r):
    img = images.get(r.q.get("image_id"))
    if not img or img["owner"] != r.user["username"]:
        return fail("Only your own image can be deleted.")
    del images[r.q["image_id"]]
    return {"success": True}


ROUTES = {
    ("POST", "/v1/register"): register, ("POST", "/v1/verify"): verify, ("POST", "/v1/verify/confirm"): confirm,
    ("GET", "/v1/verify/creds"): creds, ("GET", "/v1/verify/action"): action,
    ("GET", "/v1/user"): get_user, ("DELETE", "/v1/user"): delete_user, ("POST", "/v1/user/name"): user_name,
    ("POST", "/v1/user/update/enclosure"): update_enclosure, ("GET", "/v1/user/activity"): activity,
    ("POST", "/v1/user/push_token"): push_token, ("GET", "/v1/user/referrer"): referrer,
    ("POST", "/v1/campaign"): add_post, ("GET", "/v1/campaign"): get_post, ("DELETE", "/v1/campaign"): delete_post,
    ("GET", "/v1/campaign/all"): all_posts, ("GET", "/v1/campaign/self/all"): self_posts,
    ("GET", "/v1/campaign/enclosure/all"): enclosure_posts, ("POST", "/v1/campaign/rate"): rate,
    ("POST", "/v1/campaign/report"): report_post, ("POST", "/v1/campaign/report/admin"): lambda r: report_post(r, True),
    ("GET", "/v1/campaign/comment"): get_comments, ("POST", "/v1/campaign/comment"): add_comment,
    ("DELETE", "/v1/campaign/comment"): delete_comment, ("POST", "/v1/campaign/comment/report"): report_comment,
    ("POST", "/v1/campaign/comment/report/admin"): lambda r: report_comment(r, True),
    ("GET", "/v1/campaign/marquee"): marquee,
    ("GET", "/v1/area"): get_areas, ("POST", "/v1/area"): add_area,
    ("POST", "/v1/area/subscribe"): lambda r: subscription(r, True),
    ("POST", "/v1/area/unsubscribe"): lambda r: subscription(r, False), ("GET", "/v1/area/enlist/all"): enlist,
    ("POST", "/v1/image"): add_image, ("DELETE", "/v1/image"): delete_image,
}
OPEN = {register, verify, confirm}


class Handler(BaseHTTPRequestHandler):
    def handle_any(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        r = Request(self, body)
        if self.command == "GET" and r.path.startswith("/v1/image/"):
            with lock:
                img = images.get(r.path.rsplit("/", 1)[1])
            return self.answer(200, img["data"], "image/jpeg") if img else self.answer(404, b"", "text/plain")
        route = ROUTES.get((self.command, r.path))
        if not route:
            return self.answer(404, json.dumps(fail("No such endpoint.")).encode())
        with lock:
            user = users.get(by_key.get(r.q.get("client_key")))
            if route not in OPEN and not (user and user["secret"] == r.q.get("client_secret")):
                status, out = 200, fail("The client's credentials are not valid.", "INVALID_CREDENTIALS")
            else:
                r.user = user
                out = route(r)
                status, out = out if isinstance(out, tuple) else (200, out)
        self.answer(status, json.dumps(out).encode())

    def answer(self, status, data, kind="application/json"):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_DELETE = handle_any


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Stand-in for the SeltaVia backend")
    parser.add_argument("--port", type=int, default=18080)
    parser.add_argument("--chat-domain", default="messaging.example")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    log("SeltaVia backend stand-in on http://127.0.0.1:%d (chat domain %s)" % (args.port, args.chat_domain))
    server.serve_forever()
