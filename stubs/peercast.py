#!/usr/bin/env python3
"""Stand-in for PeerCast, the relay server that no registry serves: it answers the app's
/admin?cmd=fetch request and pulls the stream as PeerCast would, printing what arrives.

python3 stubs/peercast.py PASSWORD [PORT]   (PORT is 7144 by default)"""
import base64
import http.server
import struct
import sys
import threading
import urllib.parse
import urllib.request

PASSWORD = sys.argv[1]
PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 7144


def pull(name, url):
    """GETs the stream and reads its MMSH chunks: $H, length, then length bytes."""
    try:
        with urllib.request.urlopen(url) as stream:
            while True:
                head = stream.read(4)
                if len(head) < 4:
                    break
                length = struct.unpack('<H', head[2:])[0]
                stream.read(length)
                print('%s: %s %d bytes' % (name, head[:2].decode(), length - 8), flush=True)
        print('%s: stream end' % name, flush=True)
    except OSError as e:
        print('%s: %s' % (name, e), flush=True)


class Admin(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        url = urllib.parse.urlparse(self.path)
        args = urllib.parse.parse_qs(url.query, keep_blank_values=True)
        basic = 'Basic ' + base64.b64encode((':' + PASSWORD).encode()).decode()
        if url.path != '/admin' or args.get('cmd') != ['fetch']:
            self.send_response(404)
        elif self.headers.get('Authorization') != basic:
            self.send_response(401)
            self.send_header('WWW-Authenticate', 'Basic realm="PeerCast"')
        else:
            self.send_response(200)
            threading.Thread(target=pull, args=(args['name'][0], args['url'][0]), daemon=True).start()
        self.end_headers()


http.server.ThreadingHTTPServer(('', PORT), Admin).serve_forever()
