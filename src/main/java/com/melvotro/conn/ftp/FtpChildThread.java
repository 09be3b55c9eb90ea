/*
 * Serves one accepted local FTP data connection by tunnelling it through a TLS connection to the
 * relay host on port 8000. The constructor opens that connection, sends a connect request naming
 * the user, destination IP, passive port and imsisid, and keeps the reply. If the reply starts
 * with "0", run relays in both directions: local-to-relay on a FtpRequestProxy thread and
 * relay-to-local on this thread through FtpResponseProxy. When relaying ends, both sockets are
 * closed and the owning FtpProxyThread is told to stop.
 */
package com.melvotro.conn.ftp;

import com.melvotro.activity.MelvotroConnActivity;
import com.melvotro.bean.DstInfoBean;
import com.melvotro.conn.ConnectProxy;
import com.melvotro.conn.MelvotroSSLSocket;
import com.melvotro.util.MelvotroLog;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

public class FtpChildThread extends Thread {

	private Socket sock = null;
	private MelvotroConnActivity tca = null;
	private SSLSocket ts = null;
	private int index = 0;
	private String result = "";
	FtpRequestProxy rp;
	FtpResponseProxy rsp;
	String userId;
	DstInfoBean dib;
	FtpProxyThread fpt;
	String imsisid = null;

	/**
	 * This runs on the caller's thread, so FtpProxyThread's accept loop waits for the relay
	 * connection and its reply before it can take the next connection.
	 */
	public FtpChildThread(Socket sock, MelvotroConnActivity tca, int index,
			int passivePort, String userId, DstInfoBean dib, String imsisid,
			FtpProxyThread fpt) {
		this.sock = sock;
		this.tca = tca;
		this.index = index;
		this.userId = userId;
		this.dib = dib;
		this.fpt = fpt;
		this.imsisid = imsisid;

		System.out.println("############# FTP " + index
				+ " ChildThread 생성 : " + sock);
		
		MelvotroLog.write("----- Create " + index + " FTP ChildThread -----");

		MelvotroSSLSocket melvotroSocket = new MelvotroSSLSocket(tca, tca.host, 8000,
				"proxy");
		ts = melvotroSocket.getSSLSocket();

		ConnectProxy cp = new ConnectProxy(ts);

		System.out.println("############## FTP connect" + "|" + userId + "|"
				+ dib.getServerIp() + "|" + passivePort + "|0" + "|" + imsisid);
		
		MelvotroLog.write("N : send : " +
	        	"FTP connect" + "|" + userId + "|" +   dib.getServerIp() + "|" +
	        	dib.getServerPort() + "|0" + "|" + tca.getImsisid());

		result = cp.getProxyData("connect" + "|" + userId + "|"
				+ dib.getServerIp() + "|" + passivePort + "|0" + "|" + imsisid);

		System.out.println("FTP result : " + result);

		MelvotroLog.write("N : FTP result : " + result);
	}

	public void run() {

		

		try {

			// A null reply or one not starting with "0" skips relaying; the activity's handler
			// gets message 0, and finally still closes both sockets.
			if (result != null && result.startsWith("0")) {

				// proxy 스레드 시작..
				rp = new FtpRequestProxy(sock, ts, index, this);
				rp.setDaemon(true);
				rp.start();

				rsp = new FtpResponseProxy(ts, sock, index, this);
				// run is called directly, so this thread blocks here until the relay side closes
				// or fails.
				rsp.run();

			} else {
				System.out.println("접속 실패 !!!");
				tca.mHandler.sendEmptyMessage(0);
			}
		} catch (Exception e) {
			
			MelvotroLog.write("E : FTP ChildThread Exception : " + e);
			
			e.printStackTrace();
		} finally {
			System.out.println("################# FTP " + index
					+ " ChildThread END !!!");

			if (sock != null) {
				try {
					sock.close();
					System.out
							.println("################ FTP " + index + " ChildThread : sock.close()");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (ts != null) {
				try {
					ts.close();
					System.out.println("################ FTP " + index + " ChildThread : ts.close()");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			MelvotroLog.write("----- Connection Closed " + index + " FTP ChildThread -----");
			
			fpt.stopFtpProxyThread(true);
			System.out.println("@@@@@@@@@@@@@@ fpt.stopFtpProxyThread(true)");
			
			MelvotroLog.write("N : FtpChildThread : Stop FtpProxyThread");
		}
	}
}
