#!/usr/bin/env python3
"""Stand-in for the organization's music server and the update server, for local runs and tests.

Serves the player API (/api/v1/...), signed media downloads (/media/...) and the APK update
(/api/android-release, /downloads/...) from a hand-editable data folder (catalog.json plus the
files it names). Sizes, hashes, durations and revisions are computed from the files on every
request, so editing the folder changes what clients see. Sessions, accepted playback ids and
device status reports live in memory only. Python 3 standard library only.

    python3 stubs/server.py [--port 8080] [--host 127.0.0.1] [--data stubs/data]
"""
import argparse
import hashlib
import hmac
import json
import os
import re
import secrets
import threading
import time
import wave
import zlib
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

SESSION_SECONDS = 12 * 3600
TICKET_SECONDS = 15 * 60
FUTURE_SKEW_SECONDS = 120
MAX_EVENT_NS = 60 * 10**9
COVER_LIMIT = 256 * 1024
NS = 10**9


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def iso(ts):
    return datetime.fromtimestamp(ts, timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def parse_instant(text):
    """ISO instant such as 2026-01-01T10:00:00.123Z -> integer nanoseconds, or None."""
    m = re.fullmatch(r"(\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d)(?:\.(\d{1,9}))?(Z|[+-]\d\d:\d\d)", text) \
        if isinstance(text, str) else None
    if not m:
        return None
    try:
        base = datetime.fromisoformat(m[1] + ("+00:00" if m[3] == "Z" else m[3]))
    except ValueError:
        return None
    return int(base.timestamp()) * NS + int((m[2] or "0").ljust(9, "0"))


def crc(obj):
    return zlib.crc32(json.dumps(obj, sort_keys=True).encode()) & 0x7FFFFFFF or 1


def find(items, item_id, kind):
    for item in items:
        if item["id"] == item_id:
            return item
    raise ApiError(500, f"catalog.json: unknown {kind} {item_id!r}")


def log(line):
    with LOG_LOCK:
        print(line, flush=True)


LOG_LOCK = threading.Lock()


class Store:
    """The data folder plus the in-memory state of one server process."""

    def __init__(self, root):
        self.root = root
        self.secret = secrets.token_bytes(32)  # signs download links; new on every start
        self.lock = threading.Lock()
        self.sessions = {}  # token -> [accountId, expiry seconds]
        self.played = set()  # accepted playback event ids
        self.devices = {}  # deviceId -> last status report
        self.cache = {}  # absolute path -> ((mtime, size), info)

    def catalog(self):
        with open(os.path.join(self.root, "catalog.json"), encoding="utf-8") as f:
            return json.load(f)

    def file(self, rel):
        path = os.path.join(self.root, rel)
        st = os.stat(path)
        key = (st.st_mtime_ns, st.st_size)
        hit = self.cache.get(path)
        if hit and hit[0] == key:
            return hit[1]
        with open(path, "rb") as f:
            data = f.read()
        info = {"path": path, "bytes": len(data), "sha256": hashlib.sha256(data).hexdigest()}
        if data[:4] == b"RIFF":
            with wave.open(path) as w:
                info["durationMs"] = w.getnframes() * 1000 // w.getframerate()
        self.cache[path] = (key, info)
        return info

    def art(self, rel):
        info = self.file(rel)
        return {"sha256": info["sha256"], "bytes": info["bytes"]}

    def clip(self, cat, clip_id):
        clip = find(cat["clips"], clip_id, "clip")
        info = self.file(clip["file"])
        return {"id": clip_id, "title": clip["title"], "bytes": info["bytes"],
                "sha256": info["sha256"], "durationMs": info["durationMs"]}

    def track(self, cat, track_id):
        track = find(cat["tracks"], track_id, "track")
        info = self.file(track["file"])
        out = {"id": track_id, "title": track["title"], "artist": track["artist"], "bytes": info["bytes"],
               "sha256": info["sha256"], "durationMs": info["durationMs"]}
        if track.get("artwork"):
            out["artwork"] = self.art(track["artwork"])
        if track.get("loudnessGainDb") is not None:
            out["loudnessGainDb"] = float(track["loudnessGainDb"])
        return out

    def manifest(self, cat, branch):
        tracks, playlists = {}, []
        for p in branch["playlists"]:
            for track_id in p["trackIds"]:
                tracks.setdefault(track_id, self.track(cat, track_id))
            playlists.append({"id": p["id"], "name": p["name"], "trackIds": p["trackIds"]})
            if p.get("artwork"):
                playlists[-1]["artwork"] = self.art(p["artwork"])

        def rules(key):
            return [{"playlistId": r["playlistId"], "days": r["days"], "startMinute": r.get("startMinute", 0),
                     "endMinute": r.get("endMinute", 1440), "allDay": r.get("allDay", False)}
                    for r in branch.get(key, [])]

        out = {"branchId": branch["id"], "revision": 0, "timezone": branch["timezone"],
               "defaultPlaylistId": branch["defaultPlaylistId"], "playlists": playlists,
               "tracks": list(tracks.values()), "schedules": rules("schedules"),
               "availability": rules("availability")}
        if branch.get("artwork"):
            out["artwork"] = self.art(branch["artwork"])
        announcements, dj = {}, branch.get("dj")
        if dj:
            announcements["dj"] = {
                "minSongs": dj["minSongs"], "maxSongs": dj["maxSongs"],
                "clips": [self.clip(cat, c) for c in dj["clips"]],
                "playlistPools": [{"playlistId": pool["playlistId"], "clips": [self.clip(cat, c) for c in pool["clips"]]}
                                  for pool in dj.get("playlistPools", [])]}
        announcements["promotions"] = []
        for p in branch.get("promotions", []):
            promo = {"id": p["id"], "revision": 0, "clip": self.clip(cat, p["clip"]),
                     "startsAt": p["startsAt"], "endsAt": p["endsAt"], "everySongs": p["everySongs"],
                     "variants": [self.clip(cat, c) for c in p.get("variants", [])]}
            for key in ("dailyStartMinute", "dailyEndMinute"):
                if p.get(key) is not None:
                    promo[key] = p[key]
            promo["revision"] = crc(promo)
            announcements["promotions"].append(promo)
        if dj or announcements["promotions"]:
            out["announcements"] = announcements
        out["revision"] = crc({"branch": branch, "manifest": out})  # data and file hashes
        return out

    def media(self, cat, sha):
        for item in cat["tracks"] + cat["clips"]:
            info = self.file(item["file"])
            if info["sha256"] == sha:
                return info
        raise ApiError(404, "File no longer available")

    def sign(self, sha, expires):
        return hmac.new(self.secret, f"{sha}:{expires}".encode(), hashlib.sha256).hexdigest()


class Handler(BaseHTTPRequestHandler):
    server_version = "StandInMusicServer/1"
    ROUTES = [
        ("POST", r"/api/v1/auth/login", "login"),
        ("POST", r"/api/v1/auth/refresh", "refresh"),
        ("POST", r"/api/v1/auth/logout", "logout"),
        ("GET", r"/api/v1/player/branches", "branches"),
        ("GET", r"/api/v1/player/branches/([^/]+)/manifest", "branch_manifest"),
        ("POST", r"/api/v1/player/branches/([^/]+)/downloads", "track_ticket"),
        ("POST", r"/api/v1/player/branches/([^/]+)/announcement-downloads", "clip_ticket"),
        ("GET", r"/api/v1/tracks/([^/]+)/artwork", "track_artwork"),
        ("GET", r"/api/v1/branches/([^/]+)/artwork", "branch_artwork"),
        ("GET", r"/api/v1/playlists/([^/]+)/artwork", "playlist_artwork"),
        ("POST", r"/api/v1/player/playback", "playback"),
        ("POST", r"/api/v1/player/status", "report_status"),
        ("GET", r"/media/([0-9a-f]{64})\.mp3", "media"),
        ("GET", r"/api/android-release", "release"),
        ("GET", r"/downloads/store-player-(\d{1,5}\.\d{1,5}\.\d{1,5})-preview\.apk", "apk"),
    ]

    def log_message(self, *args):
        pass  # stdout carries only the startup line and the verdict/status log lines

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def dispatch(self, method):
        url = urlsplit(self.path)
        self.query = {k: v[0] for k, v in parse_qs(url.query).items()}
        self.store = self.server.store
        try:
            allowed = []
            for route_method, pattern, name in self.ROUTES:
                match = re.fullmatch(pattern, url.path)
                if match and route_method == method:
                    return getattr(self, name)(*match.groups())
                if match:
                    allowed.append(route_method)
            raise ApiError(405, "Method not allowed") if allowed else ApiError(404, "Not found")
        except (BrokenPipeError, ConnectionResetError):
            pass
        except ApiError as error:
            self.send_json(error.status, {"error": str(error)})
        except Exception as error:  # a broken catalog or missing file: report it, keep serving
            self.send_json(500, {"error": f"Server error: {error!r}"})

    # --- plumbing -------------------------------------------------------------------------

    def send_json(self, status, obj):
        body = json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        self.wfile.write(body)

    def send_file(self, info):
        size, start, status = info["bytes"], 0, 200
        ranged = re.fullmatch(r"bytes=(\d+)-(\d*)", self.headers.get("Range", "").strip())
        end = min(int(ranged[2]), size - 1) if ranged and ranged[2] else size - 1
        if ranged:
            start, status = int(ranged[1]), 206
            if start >= size or end < start:
                self.send_response(416)
                self.send_header("Content-Range", f"bytes */{size}")
                self.send_header("Content-Length", "0")
                self.end_headers()
                return
        with open(info["path"], "rb") as f:
            head = f.read(8)
            kind = {b"RIFF": "audio/wav", b"\x89PNG": "image/png", b"PK\x03\x04": "application/vnd.android.package-archive"}
            self.send_response(status)
            self.send_header("Content-Type", kind.get(head[:4], "application/octet-stream"))
            self.send_header("Content-Length", str(end - start + 1))
            self.send_header("Accept-Ranges", "bytes")
            if status == 206:
                self.send_header("Content-Range", f"bytes {start}-{end}/{size}")
            self.end_headers()
            f.seek(start)
            left = end - start + 1
            while left > 0:
                chunk = f.read(min(65536, left))
                if not chunk:
                    break
                self.wfile.write(chunk)
                left -= len(chunk)

    def body(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            data = json.loads(raw or b"{}")
        except ValueError:
            raise ApiError(400, "Request body is not valid JSON")
        if not isinstance(data, dict):
            raise ApiError(400, "Request body must be a JSON object")
        return data

    def auth(self):
        header = self.headers.get("Authorization", "")
        token = header[7:] if header.startswith("Bearer ") else ""
        with self.store.lock:
            session = self.store.sessions.get(token)
            if session and session[1] <= time.time():
                del self.store.sessions[token]
                session = None
        if not session:
            raise ApiError(401, "Session expired, sign in again")
        cat = self.store.catalog()
        account = next((a for a in cat["accounts"] if a["id"] == session[0]), None)
        if not account:
            raise ApiError(401, "Account no longer exists")
        return cat, account, token

    def branch(self, cat, account, branch_id):
        for b in cat["branches"]:
            if b["id"] == branch_id and b["organizationId"] == account["organizationId"]:
                return b
        raise ApiError(403, "Branch not available to this account")

    def session(self, cat, account, token):
        org = find(cat["organizations"], account["organizationId"], "organization")
        return {"token": token, "expiresAt": iso(self.store.sessions[token][1]),
                "account": {"id": account["id"], "username": account["username"], "role": account["role"],
                            "organizationId": org["id"], "organizationName": org["name"]}}

    def ticket(self, item):
        expires = int(time.time()) + TICKET_SECONDS
        sha = item["sha256"]
        return {"url": f"/media/{sha}.mp3?expires={expires}&signature={self.store.sign(sha, expires)}",
                "expiresAt": iso(expires), "bytes": item["bytes"], "sha256": sha}

    def cover(self, rel):
        if not rel:
            raise ApiError(404, "No artwork")
        info = self.store.file(rel)
        if self.query.get("sha", info["sha256"]) != info["sha256"]:
            raise ApiError(404, "Artwork changed; fetch the manifest again")
        if info["bytes"] > COVER_LIMIT:
            raise ApiError(500, f"{rel} is larger than 256 KiB")
        self.send_file(info)

    # --- auth -----------------------------------------------------------------------------

    def login(self):
        data, cat = self.body(), self.store.catalog()
        account = next((a for a in cat["accounts"] if a["username"] == data.get("username")), None)
        password = data.get("password")
        if not account or not isinstance(password, str) or \
                not hmac.compare_digest(account["password"].encode(), password.encode()):
            raise ApiError(401, "Invalid username or password")
        token = secrets.token_urlsafe(32)
        with self.store.lock:
            self.store.sessions[token] = [account["id"], time.time() + SESSION_SECONDS]
        self.send_json(200, self.session(cat, account, token))

    def refresh(self):
        cat, account, token = self.auth()
        with self.store.lock:
            self.store.sessions[token][1] = time.time() + SESSION_SECONDS
        self.send_json(200, self.session(cat, account, token))

    def logout(self):
        _, _, token = self.auth()
        with self.store.lock:
            self.store.sessions.pop(token, None)
        self.send_json(200, {})

    # --- branches, manifests, downloads ---------------------------------------------------------

    def branches(self):
        cat, account, _ = self.auth()
        self.send_json(200, {"branches": [
            {"id": b["id"], "name": b["name"], "timezone": b["timezone"],
             "revision": self.store.manifest(cat, b)["revision"]}
            for b in cat["branches"] if b["organizationId"] == account["organizationId"]]})

    def branch_manifest(self, branch_id):
        cat, account, _ = self.auth()
        b = self.branch(cat, account, branch_id)
        now = time.time()
        grant = {"accountId": account["id"], "branchId": b["id"], "authorizedAt": iso(now),
                 "expiresAt": iso(now + float(b["grantHours"]) * 3600)}
        self.send_json(200, {"manifest": self.store.manifest(cat, b), "grant": grant})

    def track_ticket(self, branch_id):
        cat, account, _ = self.auth()
        manifest = self.store.manifest(cat, self.branch(cat, account, branch_id))
        track_id = self.body().get("trackId")
        track = next((t for t in manifest["tracks"] if t["id"] == track_id), None)
        if not track:
            raise ApiError(404, f"Unknown track {track_id!r}")
        self.send_json(200, self.ticket(track))

    def clip_ticket(self, branch_id):
        cat, account, _ = self.auth()
        ann = self.store.manifest(cat, self.branch(cat, account, branch_id)).get("announcements", {})
        dj = ann.get("dj", {})
        clips = dj.get("clips", []) + [c for pool in dj.get("playlistPools", []) for c in pool["clips"]]
        clips += [c for p in ann.get("promotions", []) for c in [p["clip"]] + p["variants"]]
        clip_id = self.body().get("clipId")
        clip = next((c for c in clips if c["id"] == clip_id), None)
        if not clip:
            raise ApiError(404, f"Unknown clip {clip_id!r}")
        self.send_json(200, self.ticket(clip))

    def media(self, sha):
        expires = self.query.get("expires", "")
        signature = self.query.get("signature", "")
        if not expires.isdigit() or int(expires) < time.time() or \
                not hmac.compare_digest(signature, self.store.sign(sha, expires)):
            raise ApiError(403, "Download link expired or invalid")
        self.send_file(self.store.media(self.store.catalog(), sha))

    # --- artwork ----------------------------------------------------------------------------

    def track_artwork(self, track_id):
        cat, account, _ = self.auth()
        b = self.branch(cat, account, self.query.get("branchId"))
        if not any(track_id in p["trackIds"] for p in b["playlists"]):
            raise ApiError(404, f"Unknown track {track_id!r}")
        self.cover(find(cat["tracks"], track_id, "track").get("artwork"))

    def branch_artwork(self, branch_id):
        cat, account, _ = self.auth()
        self.cover(self.branch(cat, account, branch_id).get("artwork"))

    def playlist_artwork(self, playlist_id):
        cat, account, _ = self.auth()
        b = self.branch(cat, account, self.query.get("branchId"))
        playlist = next((p for p in b["playlists"] if p["id"] == playlist_id), None)
        if not playlist:
            raise ApiError(404, f"Unknown playlist {playlist_id!r}")
        self.cover(playlist.get("artwork"))

    # --- reports ----------------------------------------------------------------------------

    def playback(self):
        cat, account, _ = self.auth()
        events = self.body().get("events")
        if not isinstance(events, list):
            raise ApiError(400, "events must be a list")
        own = {b["id"] for b in cat["branches"] if b["organizationId"] == account["organizationId"]}
        accepted, rejected = [], []
        for event in events:
            event = event if isinstance(event, dict) else {}
            event_id = event.get("id") if isinstance(event.get("id"), str) else ""
            start, end = parse_instant(event.get("startedAt")), parse_instant(event.get("endedAt"))
            reason = None
            if not event_id:
                reason = "missing id"
            elif not isinstance(event.get("deviceId"), str) or not event["deviceId"]:
                reason = "missing deviceId"
            elif event.get("branchId") not in own:
                reason = "unknown branch"
            elif start is None or end is None:
                reason = "invalid startedAt or endedAt"
            elif end <= start:
                reason = "end not after start"
            elif end - start > MAX_EVENT_NS:
                reason = "longer than a minute"
            elif end > (time.time() + FUTURE_SKEW_SECONDS) * NS:
                reason = "in the future"
            else:
                with self.store.lock:
                    if event_id in self.store.played:
                        reason = "duplicate id"
                    else:
                        self.store.played.add(event_id)
            detail = f"id={event_id} account={account['username']} branch={event.get('branchId')} " \
                     f"device={event.get('deviceId')} startedAt={event.get('startedAt')} endedAt={event.get('endedAt')}"
            if reason:
                rejected.append({"id": event_id, "reason": reason})
                log(f"playback rejected ({reason}) {detail}")
            else:
                accepted.append(event_id)
                log(f"playback accepted {detail}")
        self.send_json(200, {"accepted": accepted, "rejected": rejected})

    def report_status(self):
        cat, account, _ = self.auth()
        data = self.body()
        b = self.branch(cat, account, data.get("branchId"))
        device = data.get("deviceId")
        if not isinstance(device, str) or not device:
            raise ApiError(400, "deviceId is required")
        report = {k: data.get(k) for k in ("deviceId", "branchId", "activeRevision", "pendingRevision", "ready", "error")}
        report.update(accountId=account["id"], receivedAt=iso(time.time()))
        with self.store.lock:
            self.store.devices[device] = report
        log(f"status device={device} account={account['username']} branch={b['id']} "
            f"active={report['activeRevision']} pending={report['pendingRevision']} "
            f"ready={report['ready']} error={report['error']}")
        self.send_json(200, {})

    # --- update server ----------------------------------------------------------------------

    def release_info(self):
        update = self.store.catalog()["update"]
        return update, self.store.file(update["file"])

    def release(self):
        update, info = self.release_info()
        self.send_json(200, {"version": update["version"], "versionCode": update["versionCode"],
                             "url": f"/downloads/store-player-{update['version']}-preview.apk",
                             "sha256": info["sha256"], "bytes": info["bytes"]})

    def apk(self, version):
        update, info = self.release_info()
        if version != update["version"]:
            raise ApiError(404, "No such release")
        self.send_file(info)


def main():
    parser = argparse.ArgumentParser(description="Stand-in music and update server")
    parser.add_argument("--port", type=int, default=8080, help="0 picks a free port")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data"))
    args = parser.parse_args()
    store = Store(os.path.abspath(args.data))
    store.catalog()  # fail at start, not on the first request, if catalog.json is unreadable
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.store = store
    host, port = server.server_address[:2]
    print(f"listening on http://{host}:{port}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
