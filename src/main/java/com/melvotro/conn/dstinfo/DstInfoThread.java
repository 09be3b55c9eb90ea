/*
 * Listens on loopback port 8008 for clients that name a destination, and turns each accepted line
 * into a connect string for the activity. Connections are served one at a time on this thread.
 * Each line of the form host:port is read as EUC-KR and checked, then stored with setConnStr,
 * answered with "ok" and announced to the handler as message 0. Any error while accepting or
 * reading ends the whole listener, and the finally block then closes the last reader, writer and
 * socket and the server socket.
 */
package com.melvotro.conn.dstinfo;

import android.os.Handler;

import com.melvotro.activity.MelvotroConnActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class DstInfoThread extends Thread {

	String userId = null;
	MelvotroConnActivity tca = null;
	Handler handler = null;

	public DstInfoThread(String userId, MelvotroConnActivity tca, Handler handler) {
		this.userId = userId;
		this.tca = tca;		
		this.handler = handler;
	}

	public void run() {


		ServerSocket server = null;
		Socket sock = null;

		BufferedReader br = null;
		PrintWriter pw = null;

		try {
			// Bound to loopback, so only apps on this device can set the destination.
			server = new ServerSocket(8008, 50, InetAddress.getByName("127.0.0.1"));
			System.out.println("목적지 정보를 위한 접속을 기다립니다. : " + server);

			while (true) {
				try {

					String line;

					sock = server.accept(); // 서버를 생성한 후 접속이 오면 소켓을 리턴한다.
					br = new BufferedReader(new InputStreamReader(sock.getInputStream(),"EUC-KR"));
					pw = new PrintWriter(new OutputStreamWriter(sock.getOutputStream()));

					while ((line = br.readLine()) != null) {
						System.out.println("line : " + line);						

						String[] resultStr = line.split("\\:");
						

						if (resultStr.length > 1 && resultStr[0] != null && !resultStr[0].equalsIgnoreCase("")
								&& resultStr[1] != null && !resultStr[1].equalsIgnoreCase("")
								&& resultStr[0].indexOf('|') < 0 && resultStr[1].indexOf('|') < 0) {
							StringBuffer tempBuf = new StringBuffer();
							
							tempBuf.append("connect|");
							tempBuf.append(userId);
							tempBuf.append("|");
							tempBuf.append(resultStr[0]);
							tempBuf.append("|");
							tempBuf.append(resultStr[1]);
							tempBuf.append("|");
							tempBuf.append("0");

							tca.setConnStr(tempBuf.toString());
							System.out.println("UserInfoThread : tca.getConnStr() : "+ tca.getConnStr());

							pw.println("ok");
							pw.flush();
							
							handler.sendEmptyMessage(0);
							
							try {
								sleep(1000);
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}

					}
					sock.close();

				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			System.out.println("UserInfoThread END !!!");

			if (pw != null) {
				try {
					pw.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			

			if (sock != null) {
				try {
					sock.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			if (server != null) {
				try {
					server.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
