/*
 * Copies bytes from the accepted local socket into the SSL tunnel on its own thread, in chunks of
 * up to 4096 bytes. It flushes after each write, so small requests go out at once. Copying ends at
 * end of stream or on any exception, after which both streams and both sockets are closed.
 */
package com.melvotro.conn.proxy;

import com.melvotro.activity.MelvotroConnActivity;
import com.melvotro.util.MelvotroLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

public class RequestProxy extends Thread
{
	MelvotroConnActivity tca = null;
    Socket sock = null;
    SSLSocket ts = null;
  	InputStream pi 		= null;
    OutputStream po = null;
    int index = 0;

    /**
     * Both streams are taken here, so the sockets must already be connected; an exception at this
     * point is only printed.
     */
    public RequestProxy(Socket sock, SSLSocket ts, int index)
    {
      try
      {
    	  this.sock = sock;
    	  this.ts	= ts;
    	  pi 		= sock.getInputStream();
    	  po 		= ts.getOutputStream();
    	  this.index = index;
    	  System.out.println("####################### " + index + " RequestProxy sock 접속 :: " + sock);
		  MelvotroLog.write("----- Create " + index + " RequestProxy -----");
      } 
      catch (Exception e){e.printStackTrace();}
    }

	public void setMelvotroConnActivity(MelvotroConnActivity tca)
	{
		this.tca		= tca;
	}

    public void run()
    {
      byte[] buffer = new byte[4096];
      
      try
      {
        int bytes_read;
        while (true)
        {
          bytes_read = pi.read(buffer);
          // -1 means the local client closed its side of the connection.
          if(bytes_read == -1)
          {
        	  System.out.println("RequestProxy bytes_read == -1");
        	  MelvotroLog.write("N : RequestProxy bytes_read == -1");
        	  break;
          }
          // Only the bytes just read are written; for example, a 512-byte read sends
          // buffer[0..511] and ignores the rest of the 4096-byte buffer.
          po.write(buffer, 0, bytes_read);
          po.flush();
        }
      }
      catch(Exception e)
      {
		  MelvotroLog.write("E : RequestProxy Exception : " + e);
    	  e.printStackTrace();
      }
      finally
      {
		  System.out.println("RequestProxy remove index : " + index);
        if (pi != null)
        {
          try
          {
            pi.close();
    	    System.out.println("################ " + index + " RequestProxy : pi.close()");
          }
          catch (Exception e)
	      {
          	e.printStackTrace();
	      }
        }
        if (po != null)
        {
          try
          {
            po.close();
          	System.out.println("################ " + index + " RequestProxy : po.close()");
          }
          catch (Exception e)
	      {
          	e.printStackTrace();
	      }
        }
        // ts is the SSL socket shared with ResponseProxy, so closing it here also ends that side's
        // blocking read.
        if (ts != null)
        {
            try
			{
				ts.close();
				System.out.println("################ " + index + " RequestProxy : ts.close()");
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        if (sock != null)
        {
            try
			{
				sock.close();
				System.out.println("################ " + index + " RequestProxy : sock.close()");
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
		MelvotroLog.write("----- Connection Closed " + index + " RequestProxy -----");
      }
    }
}
