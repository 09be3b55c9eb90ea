/*
 * Listens on the passive port on all local interfaces and hands each accepted connection, numbered
 * from 1, to a new daemon FtpChildThread that relays it. setMelvotroConnActivity must be called
 * before start, because each accept reads the activity's imsisid. Each child calls
 * stopFtpProxyThread when its relay ends, which sets the stop flag and closes the listener. The
 * flag is checked only after an accept returns, so it is the close that makes a waiting accept
 * throw and exit the loop.
 */
package com.melvotro.conn.ftp;

import com.melvotro.activity.MelvotroConnActivity;
import com.melvotro.bean.DstInfoBean;
import com.melvotro.util.MelvotroLog;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;

public class FtpProxyThread extends Thread{
	
	MelvotroConnActivity tca = null;
	ServerSocketChannel ssc;
	ServerSocket ssocket;
	int passivePort = 20;
	/**
	 * volatile because child threads write it while this listener thread reads it.
	 */
	volatile boolean stopBol = false;
	String userId;
	DstInfoBean dib;
	
	public FtpProxyThread(int passivePort, String userId, DstInfoBean dib){

		try {
			this.passivePort = passivePort;
			this.userId = userId;
			this.dib = dib;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public void stopFtpProxyThread(boolean bol) {
		stopBol = bol;
		// Closing the listener ends a waiting accept(), so the passive port is let go at once.
		try {
			if (bol && ssocket != null) ssocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void setMelvotroConnActivity(MelvotroConnActivity tca){
		this.tca = tca;
		
	}
	
	public void run()
	{
		
		try {
			
			
			ssocket = new ServerSocket(passivePort);		
			System.out.println("################# Passive Port(" + passivePort + ") 접속을 기다립니다. : "+ssocket);
			MelvotroLog.write("----- Wait for a connection Passive Port (FtpProxyThread) : (" + passivePort + ") -----");
			int index = 0;
			
			while(true){				
				
				Socket sock = ssocket.accept();
				index++;
				
				FtpChildThread childThread = new FtpChildThread(sock, tca,index, passivePort, userId, dib, tca.getImsisid(), this);
				childThread.setDaemon(true);
				childThread.start();
				
				if (stopBol) {
					break;
				}
			}
		} 
		catch (Exception e) {
			MelvotroLog.write("E : FTP ProxyThread Exception : " + e);
			e.printStackTrace();
		}
		finally {
			System.out.println("################# FTP ProxyThread END !!!");

			if (ssocket != null) {
				try {
					ssocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (ssc != null) {
				try {
					ssc.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			MelvotroLog.write("----- Connection Closed(FTP ProxyThread : (" + passivePort + ")");
		}
	}

}
