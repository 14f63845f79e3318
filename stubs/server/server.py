#!/usr/bin/env python3
# Stand-in for the app's publishing server, which can't be had. It serves the API the app calls
# (content packages, publications, html links, kiosque and shelf lists, cover thumbnails, login
# and sessions, download preparation and publication zips, orders and subscriptions, channel
# products, profiles, redirector pages), all computed from the JSON files in data/ and the
# request. Sessions, purchases, subscriptions and prepared downloads live in memory.
# Usage: python3 stubs/server/server.py [--port N]   (binds 127.0.0.1, default port 8765)
import argparse
import io
import itertools
import json
import os
import re
import secrets
import struct
import threading
import zipfile
import zlib
from datetime import date
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data')


def load(name):
    with open(os.path.join(DATA, name), encoding='utf-8') as f:
        return json.load(f)


CPS = {cp['ContentPackageID']: cp for cp in load('editions.json')['ContentPackages']}
PUBS = {}
for _cp in CPS.values():
    for _pub in _cp['Publications']:
        _pub['ContentPackageID'] = _cp['ContentPackageID']
        PUBS[_pub['PublicationID']] = _pub
USERS = {u['UserID']: u for u in load('users.json')}
SITE = load('site.json')
PRODUCTS = {p['ChannelProductReference']: p for p in SITE['ChannelProducts']}

# In-memory state, guarded by LOCK
LOCK = threading.Lock()
SESSIONS = {}        # sessionId -> userId
DOWNLOADS = {}       # downloadId -> (cpId, token)
PURCHASES = {}       # buyer key -> set of cpIds
SUBSCRIPTIONS = {}   # buyer key -> list of {sku, token, ref, type, covers}
PROFILES = {}        # userId -> {Email, FirstName, LastName} from UpdateUser
DEVICES = {}         # userId -> set of device ids
COUNTERS = {'session': itertools.count(5001), 'download': itertools.count(1), 'ref': itertools.count(3001)}


# ---- images ----

def rgb(colour):
    return tuple(int(colour[i:i + 2], 16) for i in (1, 3, 5))


def png(width, height, colour):
    """A solid-colour 8-bit RGB PNG."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = (b'\x00' + bytes(colour) * width) * height
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 6)) + chunk(b'IEND', b''))


def jpeg(width, height, colour):
    """A solid-colour baseline JPEG: every 8x8 block holds only its DC value (quantiser 1)."""
    r, g, b = colour
    ycc = (0.299 * r + 0.587 * g + 0.114 * b,
           128 - 0.168736 * r - 0.331264 * g + 0.5 * b,
           128 + 0.5 * r - 0.418688 * g - 0.081312 * b)
    dcs = [max(-1024, min(1016, round(8 * (v - 128)))) for v in ycc]

    def seg(marker, data):
        return bytes((0xFF, marker)) + struct.pack('>H', len(data) + 2) + data
    # DC table: categories 0..11 with 4-bit codes (code == category); AC table: only EOB, code "0"
    dht = b'\x00' + bytes([0, 0, 0, 12] + [0] * 12) + bytes(range(12)) + b'\x10' + bytes([1] + [0] * 15) + b'\x00'
    sof = struct.pack('>BHHB', 8, height, width, 3) + b'\x01\x11\x00\x02\x11\x00\x03\x11\x00'
    bits, prev = [], [0, 0, 0]
    for _ in range(((width + 7) // 8) * ((height + 7) // 8)):
        for c in range(3):
            diff, prev[c] = dcs[c] - prev[c], dcs[c]
            cat = abs(diff).bit_length()
            bits.append(format(cat, '04b'))
            if cat:
                bits.append(format(diff if diff > 0 else diff + (1 << cat) - 1, '0%db' % cat))
            bits.append('0')
    stream = ''.join(bits)
    stream += '1' * (-len(stream) % 8)
    scan = bytes(int(stream[i:i + 8], 2) for i in range(0, len(stream), 8)).replace(b'\xff', b'\xff\x00')
    return (b'\xff\xd8' + seg(0xE0, b'JFIF\x00\x01\x01\x00\x00\x01\x00\x01\x00\x00')
            + seg(0xDB, b'\x00' + b'\x01' * 64) + seg(0xC0, sof) + seg(0xC4, dht)
            + seg(0xDA, b'\x03\x01\x00\x02\x00\x03\x00\x00\x3f\x00') + scan + b'\xff\xd9')


# ---- data views ----

def not_expired(day):
    return day is None or day[:10] >= date.today().isoformat()


def newest_first(cps):
    return sorted(cps, key=lambda cp: (cp['ContentPackagePublicationDate'], cp['ContentPackageID']), reverse=True)


def main_pub(cp):
    return next(p for p in cp['Publications'] if p['PublicationPosition'] == 1)


def first_page_id(pub):
    return pub['Pages'][0]['PublicationPageID']


def pages_json(pub):
    return [{'PublicationPageID': p['PublicationPageID'], 'PublicationID': pub['PublicationID'],
             'PageNumber': p['PageNumber'], 'PageCategory': p['PageCategory']} for p in pub['Pages']]


def cp_json(cp):
    keys = ('ContentPackageID', 'ContentPackageName', 'ContentPackageFormat', 'ContentPackagePublicationDate',
            'ContentPackageExpiryDate', 'ContentPackagePrice', 'ContentPackageiTunesID')
    return dict({k: cp[k] for k in keys}, ThumbnailPublicationPageID=first_page_id(main_pub(cp)))


def pub_json(pub):
    keys = ('PublicationID', 'ContentPackageID', 'PublicationName', 'PublicationType', 'PublicationTitleFormat',
            'PublicationPosition', 'IsOptional')
    return dict({k: pub[k] for k in keys}, ThumbnailPublicationPageID=first_page_id(pub), Pages=pages_json(pub))


def publication_zip(pub, base):
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, 'w', zipfile.ZIP_DEFLATED) as z:
        if pub['PublicationTitleFormat'] == 'tabletoptimized':
            for name in ('index.html', 'reader.js'):
                with open(os.path.join(DATA, 'reader', name), 'rb') as f:
                    z.writestr('html/' + name, f.read())
            z.writestr('html/config.json', json.dumps(SITE['ReaderConfig']))
            for p in pub['Pages']:
                pid = p['PublicationPageID']
                if p['PageCategory'] == 'Ad':
                    ad = p.get('Ad', {})
                    z.writestr('ads/%d/image.jpg' % pid, jpeg(300, 250, rgb(p['Color'])))
                    z.writestr('ads/%d/url' % pid, ad.get('url', ''))
                    z.writestr('ads/%d/tracker' % pid, ad.get('tracker', ''))
                    continue
                images = []
                for image in p.get('Images', []):
                    src = 'img-%d.png' % image['ContentItemId']
                    z.writestr(src, png(400, 300, rgb(image['Color'])))
                    images.append({'ContentItemId': image['ContentItemId'], 'ContentType': image['ContentType'],
                                   'Text': image['Text'], 'src': src})
                page = {'PublicationPageID': pid, 'PageNumber': p['PageNumber'], 'PageCategory': p['PageCategory'],
                        'Title': p.get('Title', ''), 'Body': p.get('Body', '').replace('{base}', base),
                        'Images': images, 'Color': p['Color'], 'TextColor': p['TextColor']}
                z.writestr('publicationpage-%d.json' % pid, json.dumps(page, ensure_ascii=False))
        else:
            for p in pub['Pages']:
                z.writestr('page-%d.png' % p['PageNumber'], png(600, 800, rgb(p['Color'])))
            z.writestr('pages.json', json.dumps(pages_json(pub)))
    return buf.getvalue()


# ---- users and rights ----

def num(q, key):
    try:
        return int(q.get(key, 0))
    except ValueError:
        return 0


def session_user(user_id, session_id):
    with LOCK:
        return USERS.get(user_id) if user_id and SESSIONS.get(session_id) == user_id else None


def query_user(q):
    return session_user(num(q, 'userId'), num(q, 'sessionId'))


def buyer_keys(user, token=''):
    keys = ['user:%d' % user['UserID']] if user else []
    return keys + ['token:' + token] if token else keys


def subscriptions(user, token=''):
    with LOCK:
        return [s for k in buyer_keys(user, token) for s in SUBSCRIPTIONS.get(k, [])]


def entitled(cp, user, token=''):
    fmt = cp['ContentPackageFormat']
    if cp['Free'] or (user and fmt in user['Covers']):
        return True
    if any(fmt in s['covers'] for s in subscriptions(user, token)):
        return True
    with LOCK:
        return any(cp['ContentPackageID'] in PURCHASES.get(k, ()) for k in buyer_keys(user, token))


# ---- answers ----

def reply(obj, status=200):
    return status, 'application/json', json.dumps(obj, ensure_ascii=False).encode('utf-8')


def ok(**fields):
    return reply(dict(ReturnCode='ok', **fields))


def error(code, message):
    return reply({'ReturnCode': 'error', 'ErrorCode': code, 'ErrorMessage': message})


def http_error(status, text):
    return status, 'text/plain', text.encode('utf-8')


ROUTES = []


def route(pattern):
    def add(fn):
        ROUTES.append((re.compile(pattern), fn))
        return fn
    return add


CPSVC, SESSION, ORDER = r'ContentPackage/ContentPackageService\.svc/json/', r'Session/SessionService\.svc/json/', \
    r'Order/OrderService\.svc/json/'


@route(CPSVC + r'GetContentPackages')
def get_content_packages(q, base):
    return reply([cp_json(cp) for cp in newest_first(CPS.values())])


@route(CPSVC + r'GetPublications/(\d+)')
def get_publications(q, base, cp_id):
    cp = CPS.get(int(cp_id))
    if not cp:
        return http_error(404, 'unknown content package')
    return reply([pub_json(p) for p in sorted(cp['Publications'], key=lambda p: p['PublicationPosition'])])


@route(CPSVC + r'GetHtmlLinks/(\d+)')
def get_html_links(q, base, cp_id):
    cp = CPS.get(int(cp_id))
    if not cp:
        return http_error(404, 'unknown content package')
    links, seen = [], set()
    for p in main_pub(cp)['Pages']:
        if p['PageCategory'] != 'Ad' and p['PageCategory'] not in seen:
            seen.add(p['PageCategory'])
            links.append({'displayName': p['PageCategory'], 'publicationPageId': p['PublicationPageID'],
                          'textColor': p['TextColor'], 'bgColor': p['Color']})
    return reply({'htmlLinks': links})


@route(r'Profile/ProfileService\.svc/json/GetProfilesByType')
def get_profiles(q, base):
    return reply([{'Key': p['Key'], 'Description': p['Description'] if re.match(r'[a-z]+://', p['Description'])
                   else base + p['Description']} for p in SITE['Profiles']])


@route(r'Kiosque/KiosqueService\.svc/json/GetKiosque')
def get_kiosque(q, base):
    items = []
    for cp in newest_first(CPS.values())[:SITE['KiosqueEditions']]:
        pubs = [main_pub(cp)] + [p for p in cp['Publications']
                                 if p['PublicationType'] == 'supplement' and not_expired(p.get('ExpiryDate'))]
        items += [{'ContentPackageID': cp['ContentPackageID'], 'PublicationID': p['PublicationID'],
                   'ThumbnailPublicationPageID': first_page_id(p), 'PublicationType': p['PublicationType']}
                  for p in pubs]
    return reply(items)


@route(r'Kiosque/KiosqueService\.svc/json/GetNonExpiredShelfPublications')
def get_shelf(q, base):
    return reply([{'PublicationID': p['PublicationID'], 'ContentPackageID': p['ContentPackageID'],
                   'PublicationName': p['PublicationName'], 'ThumbnailPublicationPageID': first_page_id(p),
                   'ExpiryDate': p['ExpiryDate']}
                  for p in PUBS.values() if p.get('ExpiryDate') and not_expired(p['ExpiryDate'])])


@route(r'Cover/CoverService\.svc/Thumbnail/(\d+)/(\d+)/(\w+)')
def get_thumbnail(q, base, cp_id, page_id, large):
    cp = CPS.get(int(cp_id))
    page = cp and next((p for pub in cp['Publications'] for p in pub['Pages']
                        if p['PublicationPageID'] == int(page_id)), None)
    if not page:
        return http_error(404, 'unknown page')
    size = (300, 400) if large.lower() == 'true' else (60, 80)
    return 200, 'image/png', png(*size, rgb(page['Color']))


@route(SESSION + r'Login')
def login(q, base):
    email, provider = q.get('email', '').strip().lower(), q.get('provider', 'TWIPE').upper()
    user = next((u for u in USERS.values() if u['Email'].lower() == email), None)
    if not user or user['Password'] != q.get('password') or user['Provider'] != provider:
        return error('E3', 'wrong email or password')
    bought = subscriptions(user)
    ref, kind = (bought[-1]['ref'], bought[-1]['type']) if bought else \
        (user['SubscriptionReference'], user['SubscriptionType'])
    with LOCK:
        session_id = next(COUNTERS['session'])
        SESSIONS[session_id] = user['UserID']
    return ok(UserID=user['UserID'], SessionID=session_id, Email=user['Email'], SubscriptionReference=ref,
              SubscriptionType=kind, HasMediaId=bool(user['MediaId']))


@route(SESSION + r'UpdateUser/(-?\d+)/(-?\d+)/([^/]*)/([^/]*)/([^/]*)/(\d+)')
def update_user(q, base, user_id, session_id, email, first, last, _days):
    user = session_user(int(user_id), int(session_id))
    if not user:
        return error('E2', 'unknown session')
    names = {'Email': email, 'FirstName': first, 'LastName': last}
    with LOCK:
        PROFILES[user['UserID']] = names
    return ok(Credits=user['Credits'], **names)


@route(SESSION + r'ForgotPassword')
def forgot_password(q, base):
    email = q.get('email', '').strip().lower()
    if any(u['Email'].lower() == email for u in USERS.values()):
        return ok()
    return error('E4', 'unknown email')


@route(SESSION + r'RegisterDevice')
def register_device(q, base):
    user = query_user(q)
    if not user or not q.get('deviceId'):
        return error('E2', 'unknown session')
    with LOCK:
        DEVICES.setdefault(user['UserID'], set()).add(q['deviceId'])
    return ok()


@route(r'Download/DownloadService\.svc/json/PrepareDownload/(\d+)')
def prepare_download(q, base, cp_id):
    cp = CPS.get(int(cp_id))
    if not cp:
        return http_error(404, 'unknown content package')
    if not entitled(cp, query_user(q), q.get('token', '')):
        return error('E5', 'download refused')
    token = secrets.token_hex(8)
    with LOCK:
        download_id = next(COUNTERS['download'])
        DOWNLOADS[download_id] = (cp['ContentPackageID'], token)
    return ok(DownloadID=str(download_id), DownloadToken=token)


@route(r'Download/DownloadService\.svc/Publication/(\d+)')
def download_publication(q, base, pub_id):
    pub = PUBS.get(int(pub_id))
    if not pub:
        return http_error(404, 'unknown publication')
    with LOCK:
        prepared = DOWNLOADS.get(num(q, 'downloadId'))
    if not q.get('token') or prepared != (pub['ContentPackageID'], q['token']):
        return http_error(403, 'download not prepared')
    return 200, 'application/zip', publication_zip(pub, base)


@route(ORDER + r'RequestOrder/(\d+)')
def request_order(q, base, cp_id):
    cp = CPS.get(int(cp_id))
    if not cp:
        return http_error(404, 'unknown content package')
    return ok(IsAuthorized=entitled(cp, query_user(q), q.get('token', '')))


@route(ORDER + r'RequestSubscriptionOrder/(\d+)')
def request_subscription_order(q, base, cp_id):
    if int(cp_id) not in CPS:
        return http_error(404, 'unknown content package')
    sku = q.get('sku', '')
    return ok(IsAuthorized=any(s['sku'] == sku for s in subscriptions(query_user(q), q.get('token', ''))))


@route(ORDER + r'AuthorizeDownload/(\d+)')
def authorize_download(q, base, cp_id):
    cp = CPS.get(int(cp_id))
    if not cp:
        return http_error(404, 'unknown content package')
    user, token = query_user(q), q.get('token', '')
    if not token and not entitled(cp, user):
        return error('E6', 'purchase not authorized')
    with LOCK:
        for key in buyer_keys(user, token):
            PURCHASES.setdefault(key, set()).add(cp['ContentPackageID'])
    return ok(IsAuthorized=True)


@route(ORDER + r'RequestSubscription')
def request_subscription(q, base):
    user, token, product = query_user(q), q.get('token', ''), PRODUCTS.get(q.get('sku', ''))
    if not product or not token:
        return error('E7', 'unknown product or missing purchase token')
    key = buyer_keys(user, token)[0]
    with LOCK:
        record = next((s for s in SUBSCRIPTIONS.get(key, []) if s['token'] == token), None)
        if not record:
            record = {'sku': product['ChannelProductReference'], 'token': token,
                      'ref': 'SUB-%d' % next(COUNTERS['ref']), 'type': product['SubscriptionType'],
                      'covers': product['Covers']}
            SUBSCRIPTIONS.setdefault(key, []).append(record)
    return ok(IsAuthorized=True, SubscriptionReference=record['ref'], SubscriptionType=record['type'])


@route(r'Channel/ChannelService\.svc/json/GetChannelProducts')
def get_channel_products(q, base):
    keys = ('ChannelProductReference', 'ChannelProductDuration', 'ChannelProductPrice')
    return reply([{k: p[k] for k in keys} for p in SITE['ChannelProducts']])


@route(r'Redirector/RedirectorService\.svc/json/GetRedirectors')
def get_redirectors(q, base):
    return reply({kind: base + 'Redirector/Pages/' + page for kind, page in SITE['Redirectors'].items()
                  if os.path.isfile(os.path.join(DATA, 'pages', page))})


@route(r'Redirector/Pages/([\w-]+\.html)')
def get_page(q, base, name):
    path = os.path.join(DATA, 'pages', name)
    if not os.path.isfile(path):
        return http_error(404, 'unknown page')
    with open(path, 'rb') as f:
        return 200, 'text/html; charset=utf-8', f.read()


class Handler(BaseHTTPRequestHandler):
    server_version = 'PublishingStandIn/1.0'

    def do_GET(self):
        url = urlsplit(self.path)
        path = url.path.lstrip('/')
        q = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        base = 'http://%s/' % self.headers.get('Host', '%s:%d' % self.server.server_address[:2])
        for pattern, fn in ROUTES:
            match = pattern.fullmatch(path)
            if match:
                status, ctype, body = fn(q, base, *map(unquote, match.groups()))
                break
        else:
            status, ctype, body = http_error(404, 'unknown path')
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        pass


class Server(ThreadingHTTPServer):
    # The app asks several things at once when it starts; a short listen queue would drop some.
    request_queue_size = 64
    daemon_threads = True


if __name__ == '__main__':
    parser = argparse.ArgumentParser(description='Stand-in publishing server')
    parser.add_argument('--port', type=int, default=8765)
    port = parser.parse_args().port
    server = Server(('127.0.0.1', port), Handler)
    print('publishing stand-in on http://127.0.0.1:%d/' % port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
