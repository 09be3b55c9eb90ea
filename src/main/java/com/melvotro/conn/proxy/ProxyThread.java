/*
 * Listens on a loopback port read from the DstInfoBean and hands each incoming connection to its
 * own daemon ChildThread, numbered from 1. The accept loop is non-blocking and sleeps a second
 * whenever nothing is waiting, so a stop request set through stopProxyThread(true) takes effect at
 * the next pass. Setup or accept failures send message 0 to the Handler given to the constructor,
 * if one was given.
 */
package com.melvotro.conn.proxy;

import android.os.Handler;

import com.melvotro.activity.MelvotroConnActivity;
import com.melvotro.bean.DstInfoBean;
import com.melvotro.util.MelvotroLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class ProxyThread extends Thread
{
	MelvotroConnActivity tca = null;
    ServerSocketChannel ssc;
	ServerSocket ssocket;
    volatile boolean stopBol = false;
    
    String userId;
	DstInfoBean dib;
    Handler mHandler;

	public ProxyThread(String userId, DstInfoBean dib, Handler mHandler)
	{
		try
		{
	    	this.userId = userId;
	    	this.dib = dib;
	    	this.mHandler = mHandler;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Only a flag. The loop checks it at most about once a second.
	 */
	public void stopProxyThread(boolean bol)
	{
		// Child threads that were already started are not touched and keep running after the loop
		// ends.
		stopBol = bol;
	}

	public void setMelvotroConnActivity(MelvotroConnActivity tca)
	{
		this.tca		= tca;
	}

    public void run()
    {
    	try
    	{
    		System.out.println("################# 접속을 기다립니다. : (" + dib.getLocalPort() + ")");
    		MelvotroLog.write("----- Wait for a connection(ProxyThread) : (" + dib.getLocalPort() + ") -----");
	    	ssc = ServerSocketChannel.open();
	        ssocket = ssc.socket();
	        ssocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(dib.getLocalPort())));
	        ssc.configureBlocking(false);

	        int index = 0;
	        
	        // Because this is a do-while, at least one accept is tried even if the flag was
	        // already set before run() began.
	        do
	        {
		        SocketChannel sock = ssc.accept();
		        if(sock == null)
		        {
		        	Thread.sleep(1000);
		        }
		        else
		        {
		        	index++;
		        	ChildThread childThread = new ChildThread(sock.socket(), tca, index, userId, dib);
		        	childThread.setDaemon(true);
		        	childThread.start();
		        }
	        }while(!stopBol);

    	}
    	catch (Exception e)
    	{
    		if(mHandler != null)
    		{
    			mHandler.sendEmptyMessage(0);
    		}
    		MelvotroLog.write("E : ProxyThread Exception : " + e);
    		e.printStackTrace();
    	}
    	finally
    	{
    		try
			{
				ssocket.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
    		
    		try
			{
				ssc.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
	    	System.out.println("################# ProxyThread END !!!");
	    	MelvotroLog.write("----- Connection Closed(ProxyThread : (" + dib.getLocalPort() + ")");
    	}
	}
}
