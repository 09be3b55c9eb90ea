/*
 * Copies bytes from the TLS connection back to the local FTP socket, forming the other half of the
 * relay set up by FtpChildThread. It is not a thread: FtpChildThread calls run directly, so the
 * copy loop runs on that thread. When the loop ends, FtpChildThread goes on to close both sockets
 * and stop the listener.
 */
package com.melvotro.conn.ftp;

import com.melvotro.activity.MelvotroConnActivity;
import com.melvotro.util.MelvotroLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

public class FtpResponseProxy {

    MelvotroConnActivity tca = null;
    Socket sock = null;
    SSLSocket ts = null;
    InputStream pi = null;
    OutputStream po = null;
    int index = 0;
    FtpChildThread fct;

    public FtpResponseProxy(SSLSocket ts, Socket sock, int index, FtpChildThread fct) {

        try {
            this.ts = ts;
            this.sock = sock;

            this.pi = ts.getInputStream();
            this.po = sock.getOutputStream();

            this.index = index;
            this.fct = fct;

            System.out.println("####################### FTP " + index + " ResponseProxy sock 접속 :: " + sock);

            MelvotroLog.write("----- Create " + index + " FTP ResponseProxy -----");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setMelvotroConnActivity(MelvotroConnActivity tca) {
        this.tca = tca;

    }

    public void run() {

        int bytes_read;

        // A read returns as soon as any bytes arrive, so chunks of up to 4096 bytes are forwarded
        // without waiting for a full buffer.
        byte[] buffer = new byte[4096];
        try {
            while (true) {
                bytes_read = pi.read(buffer);
                // End of stream from the relay means the session is over, so the request-side
                // thread is interrupted too; it sees the flag only after its current read returns.
                if (bytes_read == -1) {
                    System.out.println("FTP ResponseProxy bytes_read == -1");
                    MelvotroLog.write("N : FTP ResponseProxy bytes_read == -1");

                    if (fct.rp != null && fct.rp.isAlive()) {
                        System.out.println("######### fct.rp.interrupt()");
                        MelvotroLog.write("N : FTP ResponseProxy : FtpRequestProxy Interrupt");
                        fct.rp.interrupt();
                    }

                    break;
                }

                po.write(buffer, 0, bytes_read);
                po.flush();
            }
        } catch (Exception e) {

            MelvotroLog.write("E : FTP ResponseProxy Exception : " + e);

            e.printStackTrace();
        } finally {
            System.out.println("FTP ResponseProxy remove index : " + index);

            // Closing a socket's stream also closes that socket, so these two closes shut the TLS
            // connection and the local socket before FtpChildThread's own closes run.
            if (pi != null) {
                try {
                    pi.close();
                    System.out.println("################ FTP " + index + " ResponseProxy : pi.close()");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (po != null) {
                try {
                    po.close();
                    System.out.println("################ FTP " + index + " ResponseProxy : po.close()");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            MelvotroLog.write("----- Connection Closed " + index + " FTP ResponseProxy -----");
        }
    }
}
