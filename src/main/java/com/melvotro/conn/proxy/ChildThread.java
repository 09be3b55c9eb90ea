/*
 * Tunnels one accepted local connection through an SSL socket to a remote proxy service. The
 * constructor gets the SSL socket from MelvotroSSLSocket and sends a pipe-separated connect
 * request. That request names the user, the destination server IP and port, and the value of
 * tca.getImsisid(); the reply is kept in result. run() checks that reply and then pumps data both
 * ways: a daemon RequestProxy thread copies local bytes into the tunnel, while ResponseProxy
 * copies tunnel bytes back on this thread.
 */
package com.melvotro.conn.proxy;

import com.melvotro.activity.MelvotroConnActivity;
import com.melvotro.bean.DstInfoBean;
import com.melvotro.conn.ConnectProxy;
import com.melvotro.conn.MelvotroSSLSocket;
import com.melvotro.util.MelvotroLog;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

public class ChildThread extends Thread
{
	private MelvotroConnActivity tca;

    private Socket sock;
    private SSLSocket ts;
    private int index = 0;
    private String result = "";
    
    String userId;
	DstInfoBean dib;

    /**
     * The SSL setup and the request/reply exchange run on the creating thread, so ProxyThread's
     * accept loop waits for them before it accepts again.
     */
    public ChildThread(Socket sock, MelvotroConnActivity tca, int index, String userId, DstInfoBean dib)
    {
    	this.sock = sock;
    	this.tca = tca;
    	this.index = index;
    	this.userId = userId;
    	this.dib = dib;
    	System.out.println("############# " + index + " ChildThread 생성 : " + sock);
    	MelvotroLog.write("----- Create " + index + " ChildThread -----");
		//제어 채널 설정을 위한 SSL 소켓 생성
		MelvotroSSLSocket melvotroSocket = new MelvotroSSLSocket(tca, tca.host, 8000, "proxy");
		ts = melvotroSocket.getSSLSocket();
		
		ConnectProxy connectProxy = new ConnectProxy(ts);
		System.out.println("############## connect|" + userId + "|" + dib.getServerIp() + "|" + dib.getServerPort() + "|0|" + tca.getImsisid());
    	MelvotroLog.write("N : send : connect|" + userId + "|" + dib.getServerIp() + "|" + dib.getServerPort() + "|0|" + tca.getImsisid());
		result = connectProxy.getProxyData("connect|" + userId + "|" + dib.getServerIp() + "|" + dib.getServerPort() + "|0|" + tca.getImsisid());
		System.out.println("result : " + result);
		MelvotroLog.write("N : result : " + result);
    }

    public void run()
    {
        try
        {
        	// A reply starting with "0" counts as success. A null reply fails without calling
        	// startsWith, and the activity handler then gets message 0.
        	if(result != null && result.startsWith("0"))
        	{
	            RequestProxy rp = new RequestProxy(sock, ts, index);
	    		rp.setMelvotroConnActivity(tca);
	    		rp.setDaemon(true);
	    		rp.start();
	
	    		ResponseProxy rsp = new ResponseProxy(ts, sock, index, userId, dib);
	    		rsp.setMelvotroConnActivity(tca);
	    		// ResponseProxy is not a Thread, so run() blocks here until the tunnel-to-local
	    		// copy stops; only then does finally close the sockets.
	    		rsp.run();
        	}
        	else
        	{
        		System.out.println("접속 실패 !!!");
        		tca.mHandler.sendEmptyMessage(0);
			}
        }
        catch(Exception e)
        {
        	MelvotroLog.write("E : ChildThread Exception : " + e);
            e.printStackTrace();
        }
        finally
        {
	    	System.out.println("################# " + index + " ChildThread END !!!");
	        // Closing both sockets here also ends RequestProxy's blocking read, which then throws
	        // and runs that class's own cleanup.
	        if (sock != null)
	        {
	            try
				{
					sock.close();
					System.out.println("################ " + index + " ChildThread : sock.close()");
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
	        if (ts != null)
	        {
	            try
				{
					ts.close();
					System.out.println("################ " + index + " ChildThread : ts.close()");
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
        	MelvotroLog.write("----- Connection Closed " + index + " ChildThread -----");
        }
    }
}
