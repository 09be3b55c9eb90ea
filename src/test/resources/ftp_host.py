# The FTP server of the FTP test host (run by ProxyTest inside its network namespace): pyftpdlib, serving
# the folder argv[3] read-only to anonymous on argv[1]:argv[2], and answering PASV in RFC 959's words.
import sys
from pyftpdlib.authorizers import DummyAuthorizer
from pyftpdlib.handlers import FTPHandler
from pyftpdlib.servers import FTPServer


class Handler(FTPHandler):
    def respond(self, resp, *args, **kwargs):
        super().respond(resp.replace('Entering passive mode', 'Entering Passive Mode'), *args, **kwargs)


Handler.authorizer = DummyAuthorizer()
Handler.authorizer.add_anonymous(sys.argv[3])
FTPServer((sys.argv[1], int(sys.argv[2])), Handler).serve_forever()
