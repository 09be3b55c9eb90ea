/*
 * Every minute, sends one UDP datagram of tmpData followed by token to host:port and waits for a
 * pipe-delimited reply, as a keep-alive for AliveService. A reply beginning with "0" resets the
 * failure count. A "-1" reply saying "is not exist" ends the thread at once. Other replies and all
 * exceptions add to the failure count. On a shutdown path, run sends message 0 to the service's
 * handler, closes the socket and stops the service.
 */
package com.melvotro.conn.alive;

import android.content.Intent;

import com.melvotro.service.AliveService;
import com.melvotro.util.MelvotroLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class ConnectAliveThread extends Thread{	
	boolean mQuit;
	String host = null;
	int port = 8000;
	InetAddress inetaddr;
	DatagramSocket dsock;
	String tmpData = "";
	String token = "";
	String data = "";
	AliveService service;
	/**
	 * Counts consecutive failed rounds; only a "0" reply resets it.
	 */
	int count = 0;
	
	public ConnectAliveThread(String host, int port, boolean mQuit, String tmpData, String token, AliveService service){
		this.host = host;
		this.port = port;
		this.mQuit = mQuit;
		this.tmpData = tmpData;
		this.token = token;
		// The payload is built once here, so a later change to token is never sent.
		this.data = tmpData + token;
		this.service = service;
		
		count = 0;
		
		try {
			inetaddr = InetAddress.getByName(host);
			dsock = new DatagramSocket();
			// Each receive waits at most 60 seconds, then throws, and run counts that as a failed
			// round.
			dsock.setSoTimeout(60000);			
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	
	@Override
	public void run() {		
		System.out.println("################ mQuit : " + mQuit);
		// mQuit is checked only here, so setMquit(true) takes effect after the current send,
		// receive wait and sleep.
		while(!mQuit){			
			try{				
				DatagramPacket sendPct = new DatagramPacket(data.getBytes(), data.getBytes().length, inetaddr, port);								
				dsock.send(sendPct);
				System.out.println("Alive Check Sending Packet !!!");
				MelvotroLog.write("N : Alive Check Sending Packet");
				
				byte[] bytes = new byte[1024];
				DatagramPacket rcvPct = new DatagramPacket(bytes, bytes.length);				
				dsock.receive(rcvPct);
				// The string spans the whole 1024-byte buffer, not just the packet length; trim
				// below strips the trailing zero chars, since trim removes chars up to a space.
				String retVal = new String(rcvPct.getData(), 0, rcvPct.getData().length);				
				
				if(retVal != null && retVal.length() > 0){					
					String[] strArr = retVal.trim().split("\\|");
					// A reply without "|" makes strArr[1] throw, and the catch below counts it as
					// a failure.
					if(strArr[0].equals("0")){
						System.out.println("Alive Check Receive Packet Success !!! : " + strArr[0] +" : " + strArr[1]);
						MelvotroLog.write("N : Alive Check Receive Packet Success :: " + strArr[0] +" : " + strArr[1]);
						count = 0;
					}else if(strArr[0].equals("-1")){
						// A "-1" reply without this text neither resets nor raises count.
						if(strArr[1].indexOf("is not exist") > -1){
							System.out.println("Server is closed socket !!! : " + strArr[0] +" : " + strArr[1]);
							MelvotroLog.write("W : Server is closed socket :: " + strArr[0] +" : " + strArr[1]);
							service.mHandler.sendEmptyMessage(0);
							
							if(dsock != null){
								try{
									dsock.close();
								}catch(Exception ee){
									ee.printStackTrace();
								}
							}
							Intent it = new Intent(".service.Alive");
							service.stopService(it);
							System.out.println("Alive Check Service Stop !!!");
							MelvotroLog.write("W : Alive Check Service Stop");
							return;
						}
					}else{
						System.out.println("Alive Check Receive Packet Fail !!! : " + strArr[0] +" : " + strArr[1]);
						MelvotroLog.write("W : Alive Check Receive Packet Fail :: " + strArr[0] +" : " + strArr[1]);
						count++;
						// count > 60 stops the thread on the 61st consecutive failure, so at least
						// 61 minute-long sleeps.
						if(count > 60){
							service.mHandler.sendEmptyMessage(0);
							
							if(dsock != null){
								try{
									dsock.close();
								}catch(Exception ee){
									ee.printStackTrace();
								}
							}
							Intent it = new Intent(".service.Alive");
							service.stopService(it);
							System.out.println("Alive Check Service Stop !!!");
							MelvotroLog.write("W : Alive Check Service Stop");
							return;
						}
					}
				}
			}catch(Exception e){
				// Timeouts, send errors and malformed replies share one counter with error
				// replies.
				count++;
				MelvotroLog.write("E : Not Receive A Packet : " + count);
				e.printStackTrace();
				if(count > 60){
					service.mHandler.sendEmptyMessage(0);
					
					if(dsock != null){
						try{
							dsock.close();
						}catch(Exception ee){
							ee.printStackTrace();
						}
					}
					Intent it = new Intent(".service.Alive");
					service.stopService(it);
					System.out.println("Alive Check Service Stop !!!");
					MelvotroLog.write("W : Alive Check Service Stop");
					return;
				}
			}
			
			try{
				sleep(60000*1);				
			}catch(Exception e){
				e.printStackTrace();				
			}			
		}
		
		// Reached only after setMquit(true); unlike the failure paths, the handler gets no message
		// here.
		if(dsock != null){
			try{
				dsock.close();
			}catch(Exception ee){
				ee.printStackTrace();
			}
		}
		Intent it = new Intent(".service.Alive");
		service.stopService(it);
	}
	
	
	public void setMquit(boolean bln){
		this.mQuit = bln;
	}

}
