/*
 * Sends text commands to a policy server over an SSL socket the caller has already connected, and
 * turns each reply into a result. getPolicy fills a PolicyConnBean from marker lines,
 * putSystemInfo returns one reply line, and getCert writes certificate and key files to disk. Each
 * public method writes its request, then reads the reply, then closes the reader. Closing a
 * socket's input stream closes the socket, so an instance can serve only one request. Errors are
 * printed and swallowed, so callers get null or partial results instead of exceptions.
 */
package com.melvotro.conn;

import com.melvotro.bean.PolicyConnBean;
import com.melvotro.util.BASE64Decoder;
import com.melvotro.util.MelvotroUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

/**
 * Talks to a policy server over an already connected SSL socket. Each request writes one
 * "Command|argument" string, then reads the reply as EUC-KR text lines. The writer is flushed, not
 * closed, since closing a socket's stream closes the socket before the reply is read.
 */
public class ConnectPolicy {
	SSLSocket socket = null;
	String host = null;
	int port = 9001;
	
	public ConnectPolicy(SSLSocket socket, String host, int port) {
		super();
		this.socket = socket;
		this.host = host;
		this.port = port;
	}
	
	public PolicyConnBean getPolicy(String imsisid) {
		// Stays null only if the reader cannot be opened; once created, the bean is returned with
		// whatever fields were set before any failure.
		PolicyConnBean policy = null;
		
		{
			PrintWriter out = null;
			try {
				out = new PrintWriter(socket.getOutputStream(), true);

				StringBuffer sb = new StringBuffer();
				sb.append("RuleProcess|");
				sb.append(imsisid);
				System.out.println("sb.toString() : " + sb.toString());
				out.write(sb.toString());
				out.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try { if (out != null) out.flush(); } catch (Exception e) { e.printStackTrace();}
			}
		}
		
		{
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(socket.getInputStream(), "EUC-KR"));
				
				String line = null;
				
				policy = new PolicyConnBean();

				Vector<String> v = null;
				boolean blnServerList = false;
				
				// Reads until the server ends the stream. Each START marker is followed by one
				// value line, which the extra readLine in its branch consumes, so that value never
				// reaches the else branch.
				while ((line = br.readLine()) != null) {
					System.out.println(line);
					if (line.indexOf("USERID START") >= 0) {
						line = br.readLine();
						System.out.println(line);
						
						policy.setUserId(line);
					} else if (line.indexOf("MELVOTRO SELECT START") >= 0) {
						line = br.readLine();
						System.out.println(line);
						
						policy.setSelect(line);
					} else if (line.indexOf("SERVER NAME LIST START") >= 0) {
						// Each START makes a new list, so only the last list is kept. The line
						// right after the marker is the first name, and later lines that match no
						// marker are added until END.
						v = new Vector<String>();
						line = br.readLine();
						System.out.println(line);
						v.addElement(line);
						if (!blnServerList) blnServerList = true;
					} else if (line.indexOf("SERVER NAME LIST END") >= 0) {
						blnServerList = false;
						
						// If END arrives with no START before it, v is null and the
						// NullPointerException lands in the catch below, leaving the bean partly
						// filled.
						String[] serverNames = v.toArray(new String[v.size()]);
						
						policy.setServerList(serverNames);
					} else if (line.indexOf("MELVOTRO START") >= 0) {
						line = br.readLine();
						System.out.println(line);
						policy.setStart(line);
					} else if (line.indexOf("CACHE START") >= 0) {
						line = br.readLine();
						System.out.println(line);
						policy.setCache(line);
					} else if (line.indexOf("PROCESSID START") >= 0) {
						line = br.readLine();
						System.out.println(line);
						policy.setProcessId(line);
					} else if (line.indexOf("TRUINTIME START") >= 0) {
						line = br.readLine();
						System.out.println(line);
						policy.setTime(line);
					} else {
						if (blnServerList) { //서버 리스트 add
							v.addElement(line);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (br != null) {
						br.close();
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}

		return policy;
		
	}

	/**
	 * The argument is userID followed directly by systemInfo, with no separator between them.
	 */
	public String putSystemInfo(String userID, String systemInfo) {
		String retStr = null;
		
		{
			PrintWriter out = null;
			try {
				out = new PrintWriter(socket.getOutputStream(), true);

				StringBuffer sb = new StringBuffer();
				sb.append("SystemInfo|");
				sb.append(userID);
				sb.append(systemInfo);
				System.out.println("sb.toString() : " + sb.toString());
				out.write(sb.toString());
				out.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try { if (out != null) out.flush(); } catch (Exception e) { e.printStackTrace();}
			}
		}
		
		{
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(socket.getInputStream(), "EUC-KR"));
				
				// Only the first reply line is kept; it is null if the stream ends before any line
				// arrives.
				retStr = br.readLine();
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (br != null) {
						br.close();
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}

		return retStr;
		
	}

	/**
	 * Sends the same RuleProcess request as getPolicy but scans the reply only for the certificate
	 * and key markers, then writes .crt, .key and .der files.
	 */
	public void getCert(String imsisid, String certFileName, String melvotroCertPath) {
		// The path is plain concatenation, so melvotroCertPath must end with a separator. For example
		// "/certs/" and "a" give "/certs/a.crt".
		String certFileCrt = melvotroCertPath + certFileName + ".crt";
		String certFileDer = melvotroCertPath + certFileName + ".der";
		String certFileKey = melvotroCertPath + certFileName + ".key";
		
		{
			PrintWriter out = null;
			try {
				out = new PrintWriter(socket.getOutputStream(), true);

				StringBuffer sb = new StringBuffer();
				sb.append("RuleProcess|");
				sb.append(imsisid);
				System.out.println("sb.toString() : " + sb.toString());
				out.write(sb.toString());
				out.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try { if (out != null) out.flush(); } catch (Exception e) { e.printStackTrace();}
			}
		}
		
		{
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(socket.getInputStream(), "EUC-KR"));
				
				String line = null;
				
				StringBuffer crt = new StringBuffer();
				StringBuffer key = new StringBuffer();

				// A marker that appears more than once has each following line appended to the
				// same buffer, with nothing in between.
				while ((line = br.readLine()) != null) {
					System.out.println(line);
					if (line.indexOf("TRUINCERTCRT START") >= 0) {
						line = br.readLine();
						crt.append(line);
						System.out.println(crt.toString());
					} else if (line.indexOf("TRUINCERTKEY START") >= 0) {
						line = br.readLine();
						key.append(line);
						System.out.println("key : " + key.length() + " chars");
					}					
				}
				
				String cert_crt = null;
				String cert_key = null;
				// If parsing the certificate throws, the catch skips the key and .der files as
				// well, because they are written after this step.
				if (crt.length() > 0) {
					cert_crt = parserCert(crt.toString(), "-----BEGIN CERTIFICATE-----", "-----END CERTIFICATE-----");
					createBase64File(cert_crt, certFileCrt);
				}
				if (key.length() > 0) {
					// The key text uses '|' as its line separator, which is replaced here with
					// CRLF.
					cert_key = MelvotroUtil.replaceStr(key.toString(), "|", "\r\n");
					createBase64File(cert_key, certFileKey);
				}
				// The .der bytes come from Base64-decoding the parsed certificate body, so the
				// file is written only when a certificate was found and parsed.
				if (cert_crt != null) {
					BASE64Decoder decoder = new BASE64Decoder();
					byte[] bytes = decoder.decodeBuffer(cert_crt); 
					createBinaryFile(bytes, certFileDer);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (br != null) {
						br.close();
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}

	}
	
	// Extracts the text between the markers and turns '|' separators into line breaks
	private String parserCert(String orgStr, String startStr, String endStr) {
		String resultStr = null;
		int startPoint = orgStr.indexOf(startStr);
		int endPoint = orgStr.indexOf(endStr);

		// Skips one character after the start marker and one before the end marker. For example,
		// "-----BEGIN CERTIFICATE-----|AB|CD|-----END CERTIFICATE-----" gives substring(28, 33) =
		// "AB|CD", which then becomes "AB\nCD". A missing marker makes indexOf return -1 and
		// substring throw.
		resultStr = orgStr.substring(startPoint + startStr.length() + 1, endPoint - 1);
		resultStr = MelvotroUtil.replaceStr(resultStr, "|", "\n");
		return resultStr;
	}
	
    private void createBase64File(String str, String file) {

        FileOutputStream fos = null;
        try {
			File f = new File(file) ;
			fos = new FileOutputStream(f);

            // getBytes uses the platform's default charset. An existing file at this path is
            // overwritten, not appended to.
            fos.write(str.getBytes());
            fos.flush();


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
            	if (fos!=null) fos.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

    }

    private void createBinaryFile(byte[] bytes, String file) {

        FileOutputStream fos = null;
        try {
			File f = new File(file) ;
			fos = new FileOutputStream(f);

            // Writes the decoded certificate bytes unchanged. Like the text writer above, it
            // prints failures and does not pass them to getCert.
            fos.write(bytes);
            fos.flush();


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
            	if (fos!=null) fos.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

    }
}
