package com.melvotro.conn;

import com.melvotro.bean.ProxyConnBean;
import com.melvotro.util.MelvotroUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.net.ssl.SSLSocket;

/**
 * Sends pipe-delimited commands over the given SSL socket and parses pipe-delimited replies. The
 * writer is flushed, not closed, since closing a socket's stream closes the socket before the reply
 * is read.
 */
public class ConnectProxy {
	SSLSocket socket = null;
	public ConnectProxy(SSLSocket ssl){
		this.socket = ssl;
	}
	
	public ProxyConnBean getProxyLogin(String userId, String imsisid){
		ProxyConnBean bean = null;
		PrintWriter writer = null;
		BufferedReader csin = null;
		try{
			try{
				writer = new PrintWriter(socket.getOutputStream(),true);
				StringBuffer sb = new StringBuffer();
				// The request is "login|userId|0|imsisid" and is written with no line terminator.
				sb.append("login").append("|").append(userId).append("|").append("0").append("|").append(imsisid);
				System.out.println("sb.toString() : " + sb.toString());
				writer.write(sb.toString());
				writer.flush();
			}catch(Exception e){e.printStackTrace();}
		}finally{if(writer != null){try{writer.flush();}catch(Exception e){e.printStackTrace();}}}
		
		
		try{
			String inputLine = null;
			String[] strArr = null;
			try{
				csin = new BufferedReader(new InputStreamReader(socket.getInputStream(),"EUC-KR"));
				bean = new ProxyConnBean();
				// keep reading while the server answers "0"
				while((inputLine=csin.readLine()) != null){
					System.out.println("inputLine : " + inputLine);
					strArr = MelvotroUtil.getData(inputLine, "\\|");
					// Field 1 of each reply line is kept as the error code, so the bean ends with
					// the first non-"0" code or the last "0" read.
					bean.setErr(strArr[1]);
					// An empty or pipe-less line makes strArr[1] throw, which is caught and
					// returns the bean as filled so far.
					if(!strArr[1].equalsIgnoreCase("0")){
						break;
					}
				}
			}catch(Exception e){e.printStackTrace();}
		}finally{if(csin != null){try{csin.close();}catch(Exception e){e.printStackTrace();}}}
		// This is null only if opening the reader failed; end of stream before any line gives a
		// bean with no error set.
		return bean;
	}
	

	public ProxyConnBean getProxyLogout(String userId){
		ProxyConnBean bean = null;
		PrintWriter writer = null;
		BufferedReader csin = null;
		try{
			try{
				writer = new PrintWriter(socket.getOutputStream(),true);
				StringBuffer sb = new StringBuffer();
				// The request is "logout|userId".
				sb.append("logout").append("|").append(userId);
				System.out.println("sb.toString() : " + sb.toString());
				writer.write(sb.toString());
				writer.flush();
			}catch(Exception e){e.printStackTrace();}
		}finally{if(writer != null){try{writer.flush();}catch(Exception e){e.printStackTrace();}}}
		
		
		try{
			String inputLine = null;
			String[] strArr = null;
			try{
				csin = new BufferedReader(new InputStreamReader(socket.getInputStream(),"EUC-KR"));
				bean = new ProxyConnBean();
				// keep reading while the server answers "0"
				while((inputLine=csin.readLine()) != null){
					System.out.println("inputLine : " + inputLine);
					strArr = MelvotroUtil.getData(inputLine, "\\|");
					bean.setErr(strArr[1]);
					if(!strArr[1].equalsIgnoreCase("0")){
						break;
					}
				}
			}catch(Exception e){e.printStackTrace();}
		}finally{if(csin != null){try{csin.close();}catch(Exception e){e.printStackTrace();}}}
		return bean;
	}
	
	
	public String getProxyData(String str){
		String rtnStr = null;
		PrintWriter writer = null;
		InputStream is = null;
		try{
			try{
				writer = new PrintWriter(socket.getOutputStream(),true);
				writer.write(str);
				writer.flush();
			}catch(Exception e){e.printStackTrace();}
		}finally{if(writer != null){try{writer.flush();}catch(Exception e){e.printStackTrace();}}}
		
		try{
			try{
				is = socket.getInputStream();
				// A single read of at most 4096 bytes is taken, so a longer or split reply is cut
				// short.
				byte[] b = new byte[4096];
				int n = is.read(b);
				if (n != -1) {
					// The bytes read are decoded with the platform charset.
					String[] strArr = MelvotroUtil.getData(new String(b, 0, n), "\\|");
					rtnStr = strArr[1];
				}
			}catch(Exception e){e.printStackTrace();}
		}finally{if(is != null && rtnStr == null){try{is.close();}catch(Exception e){e.printStackTrace();}}}
		// The stream is closed only when no reply came: after a reply the caller relays over the socket.
		// This is null when the stream ended before any byte or the read failed.
		return rtnStr;
	}
	
}
