/*
 * Copies bytes from the local FTP socket into the TLS connection on its own thread, forming one
 * half of the relay that FtpChildThread sets up. It runs until the local side reaches end of
 * stream, the thread is interrupted, or a read or write fails. It then closes both streams and
 * both sockets.
 */
package com.melvotro.conn.ftp;

import com.melvotro.activity.MelvotroConnActivity;
import com.melvotro.util.MelvotroLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

public class FtpRequestProxy extends Thread {

    MelvotroConnActivity tca = null;
    FtpChildThread fct = null;
    Socket sock = null;
    SSLSocket ts = null;
    InputStream pi = null;
    OutputStream po = null;
    int index = 0;

    public FtpRequestProxy(Socket sock, SSLSocket ts, int index, FtpChildThread fct) {

        // If getting a stream fails, the error is only printed and pi or po stays null. run then
        // fails on its first read or write and goes straight to cleanup.
        try {
            this.sock = sock;
            this.ts = ts;

            this.pi = sock.getInputStream();
            this.po = ts.getOutputStream();

            this.index = index;
            this.fct = fct;

            System.out.println("####################### FTP " + index + " RequestProxy sock 접속 :: " + sock);

            MelvotroLog.write("----- Create " + index + " FTP RequestProxy -----");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setMelvotroConnActivity(MelvotroConnActivity tca) {
        this.tca = tca;

    }

    public void run() {
        int bytes_read;

        byte[] buffer = new byte[4096];
        try {
            // The interrupt sent by FtpResponseProxy is seen only between reads; a read already
            // blocked on the socket does not return because of it.
            while (!Thread.currentThread().isInterrupted()) {
                // This reads up to 4096 bytes, and each chunk is written and flushed at once, so
                // forwarded data does not wait in a buffer.
                bytes_read = pi.read(buffer);
                if (bytes_read == -1) {
                    System.out.println("FTP RequestProxy bytes_read == -1");
                    MelvotroLog.write("N : FTP RequestProxy bytes_read == -1");
                    break;
                }
                po.write(buffer, 0, bytes_read);
                po.flush();
            }
        } catch (Exception e) {

        	MelvotroLog.write("E : FTP RequestProxy Exception : " + e);
        	
            e.printStackTrace();
        } finally {
            System.out.println("FTP RequestProxy remove index : " + index);

            if (pi != null) {
                try {
                    pi.close();
                    System.out.println("################ FTP " + index + " RequestProxy : pi.close()");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (po != null) {
                try {
                    po.close();
                    System.out.println("################ FTP " + index + " RequestProxy : po.close()");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Closing both sockets also ends a read still blocked in FtpResponseProxy, which then
            // leaves its loop through its exception path.
            if (ts != null) {
                try {
                    ts.close();
                    System.out.println("################ FTP " + index + " RequestProxy : ts.close()");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (sock != null) {
                try {
                    sock.close();
                    System.out.println("################ FTP " + index + " RequestProxy : sock.close()");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            MelvotroLog.write("----- Connection Closed " + index + " FTP RequestProxy -----");
        }
    }
}
