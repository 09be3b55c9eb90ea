package com.melvotro.conn.proxy;

import android.provider.Settings;

import com.melvotro.activity.MelvotroConnActivity;
import com.melvotro.bean.DstInfoBean;
import com.melvotro.conn.ftp.FtpProxyThread;
import com.melvotro.util.MelvotroLog;
import com.melvotro.util.MelvotroUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.SSLSocket;

public class ResponseProxy
{
	MelvotroConnActivity tca = null;
	Socket sock = null;
    SSLSocket ts = null;
    InputStream pi=null;
    OutputStream po=null;
    int index = 0;
    String userId;
	DstInfoBean dib;
    /**
     * Raw map from passive port, boxed as Integer, to the FtpProxyThread started for it. It grows
     * with each passive reply and is read only when stopping.
     */
    HashMap hm = null;
    
    public ResponseProxy(SSLSocket ts, Socket sock, int index, String userId, DstInfoBean dib)
    {
      try
      {
        this.ts = ts;
        this.sock = sock;
        pi = ts.getInputStream();
        po = sock.getOutputStream();
        this.index = index;
    	this.userId = userId;
    	this.dib = dib;
    	hm = new HashMap();
    	System.out.println("####################### " + index + " ResponseProxy sock 접속 :: " + sock);
  		MelvotroLog.write("----- Create " + index + " ResponseProxy -----");
      }
      catch (Exception e)
      {
      	e.printStackTrace();
      } 
    }

	public void setMelvotroConnActivity(MelvotroConnActivity tca)
	{
		this.tca		= tca;
	}

	// 현재 동작하고 있는 쓰레드 중지.
	public void stopFtpProxyThread()
	{
    	// Sets the stop flag on every FtpProxyThread in hm. It neither waits for them to finish
    	// nor removes them from the map.
    	Collection collection = hm.values();
    	Iterator iter = collection.iterator();
    	while (iter.hasNext())
    	{
    		((FtpProxyThread)iter.next()).stopFtpProxyThread(true);
    	}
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
          if(dib.getType().equalsIgnoreCase("WEB"))
          {
        	  try
        	  {
          	      // This runs on every read, before the end-of-stream check, so the setting is
          	      // rewritten for each chunk. Failures are only printed, and forwarding continues.
          	      Settings.System.putString(tca.getContentResolver(), Settings.System.HTTP_PROXY, "127.0.0.1:" + dib.getLocalPort());
	        	  MelvotroLog.write("N : enable proxy : HTTP_PROXY : 127.0.0.1:" + dib.getLocalPort());
	          }
	          catch (Exception e) { e.printStackTrace(); }
        	  if(bytes_read == -1)
              {
            	  System.out.println("ResponseProxy bytes_read == -1");
            	  MelvotroLog.write("N : ResponseProxy bytes_read == -1");
            	  return;
              }
              po.write(buffer, 0, bytes_read);
              po.flush();
          }
          else if (dib.getType().equalsIgnoreCase("FTP") )
          {
        	  // Only this one chunk is searched, so the passive-mode marker must arrive within a
        	  // single read; the text is decoded with the platform default charset.
        	  String str = new String(buffer, 0, bytes_read);
        	  if(str.indexOf("227 Entering Passive Mode") > -1)
        	  {
        		  System.out.println("str : " + str);
       			  int passivePort = MelvotroUtil.getPassivePort(str);
       			  FtpProxyThread fpt = new FtpProxyThread(passivePort, userId, dib);
		    	  fpt.setMelvotroConnActivity(tca);
		    	  fpt.setDaemon(true);
		    	  hm.put(passivePort, fpt);
		    	  fpt.start();
       			  System.out.println("FTP PASSIVE MODE START !!!");
       			  MelvotroLog.write("N : FTP PASSIVE MODE START");
       			  MelvotroLog.write("N : FTP Passive Mode Thread Count : " + hm.size() );
       			  // The pause comes after fpt.start(), so the client gets the rewritten reply only
       			  // a second after the local thread was started.
       			  try
       			  {
       				  Thread.sleep(1000);
       			  }
       			  catch (Exception e)
       			  {
       				  e.printStackTrace();
       			  }
       			  // PASSIVE 응답의 서버 주소를 로컬 주소로 바꿔서 전달
       			  str = str.replaceAll(dib.getServerIp(), "127,0,0,1");
       			  System.out.println("change str : " + str);
       			  // The rewritten text is written instead of the raw buffer, because its length
       			  // can differ from bytes_read.
       			  po.write(str.getBytes());
       			  po.flush();
        	  }
        	  else
        	  {
	        	  if(bytes_read == -1)
	        	  {
	        		  System.out.println("ResponseProxy bytes_read == -1");
	        		  MelvotroLog.write("N : ResponseProxy bytes_read == -1");
	        		  return;
	        	  }
	        	  po.write(buffer, 0, bytes_read);
	        	  po.flush();
	        	  // 전송 완료 응답 기록
	        	  if(str.indexOf("226 Transfer complete.") > -1)
	        	  {
	        		  MelvotroLog.write("226 Transfer complete.");
	        		  System.out.println("----------------------- ResponseProxy : " + str);
	        	  }
        	  }
          }
          else
          {
        	  if(bytes_read == -1)
        	  {
        		  System.out.println("ResponseProxy bytes_read == -1");
        		  MelvotroLog.write("N : ResponseProxy bytes_read == -1");
        		  return;
        	  }
        	  po.write(buffer, 0, bytes_read);
        	  po.flush();
          }
        }
      }
      catch(Exception e)
      {
  		  MelvotroLog.write("E : ResponseProxy Exception : " + e);
    	  e.printStackTrace();
      }
      finally
      {
		  System.out.println("ResponseProxy remove index : " + index);

    	  if(dib.getType().equalsIgnoreCase("WEB"))
	      {
	          try
	          {
		          Settings.System.putString(tca.getContentResolver(), Settings.System.HTTP_PROXY, "");
	        	  MelvotroLog.write("N : disable proxy : HTTP_PROXY : 127.0.0.1:" + dib.getLocalPort());
		      }
		      catch (Exception e)
		      {
		      	e.printStackTrace();
		      }
	      }
    	  System.out.println("############### 현재 동작하고 있는 모든 FTP Passive Mode 쓰레드 중지");
          stopFtpProxyThread();
		  MelvotroLog.write("All Stop FTP Passive Mode Thread");
    	  // Closing a socket's stream also closes that socket, so closing pi here ends
    	  // RequestProxy's copy through the shared tunnel.
    	  if (pi != null)
          {
            try
            {
              pi.close();
  		      System.out.println("################ " + index + " ResponseProxy : pi.close()");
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
          	  System.out.println("################ " + index + " ResponseProxy : po.close()");
            }
            catch (Exception e)
  	      {
            	e.printStackTrace();
  	      }
          }
	  	  MelvotroLog.write("----- Connection Closed " + index + " ResponseProxy -----");
      }
    }
}
