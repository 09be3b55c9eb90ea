/*
 * Sends hand-built HTTP/1.1 POST requests as text over an SSLSocket the caller already holds, and
 * parses the plain-text replies line by line into FirstConnBean, SecondConnBean or ThirdConnBean
 * objects. Each method works in two phases. It first writes the request through a PrintWriter over
 * the socket's output stream. It then reads the reply through an EUC-KR BufferedReader, spotting
 * key= markers and letting MelvotroUtil.getData pull out each value. Exceptions in either phase
 * are printed and swallowed, so a caller learns of failure only through a null or partly filled
 * bean.
 */
package com.melvotro.conn;

import com.melvotro.bean.FirstConnBean;
import com.melvotro.bean.SecondConnBean;
import com.melvotro.bean.ThirdConnBean;
import com.melvotro.util.MelvotroUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;

/**
 * Each method below writes one request to the same socket and then reads the reply from it, so the
 * calls share this one connection. The writer is flushed, not closed, since closing a socket's
 * stream closes the socket before the reply is read.
 */
public class ConnectWeb {
	/**
	 * Must be connected by the caller; no method here opens or checks it.
	 */
	SSLSocket socket = null;
	String host = null;
	/**
	 * Written into every Host header, whatever port the socket is actually using.
	 */
	int port = 443;

	/**
	 * Stores both arguments as given, with no null check; host is used only to fill the Host
	 * header.
	 */
	public ConnectWeb(SSLSocket socket, String host) {
		this.socket = socket;
		this.host = host;
	}

	/***********************************************************************************
	 * 1. 메소드 이름 : getFirstConn 2. 기능 : 전성 공인인증서 1차 접속 유무 확인 3. 입력 인자 : N/A 4.
	 * 리턴 값 : FirstConnBean[결과코드, 언어신호, 버전, 파일 다운로드 서버명]
	 **********************************************************************************/
	public FirstConnBean getFirstConn() {
		StringBuffer buf = null;
		String str = null;
		BufferedReader br = null;
		PrintWriter out = null;
		String err = null;
		FirstConnBean firstConn = null;

		try {
			// autoFlush only acts on println, printf and format, so the write below still needs
			// the explicit flush. PrintWriter also swallows its own IOExceptions, so this catch
			// mostly sees a failure from getOutputStream.
			out = new PrintWriter(socket.getOutputStream(), true);

			buf = new StringBuffer();
			// Headers end at the blank line added below, and the body is empty, matching
			// Content-Length:0.
			buf.append("POST /web/cpupdatecheck.jsp HTTP/1.1\n");
			buf
					.append("Content-Type:application/x-www-form-urlencoded; charset=euc-kr\n");
			buf.append("Accept-Encoding: *\n");
			// With host "example.org" this line becomes "Host: example.org:443".
			buf.append("Host: " + host + ":" + port + "\n");
			buf.append("Content-Length:0\n");
			buf.append("Cache-Control: no-cache\n\n");

			out.write(buf.toString());
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.flush();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// The read runs even when the write phase failed, because that failure was only printed.
		try {
			br = new BufferedReader(new InputStreamReader(socket
					.getInputStream(), "EUC-KR"));
			// The bean is created only after the reader exists, so a failure from getInputStream
			// or the EUC-KR decoder makes the method return null.
			firstConn = new FirstConnBean();

			// indexOf finds the key anywhere in a line, so the HTTP status line and headers are
			// scanned and printed with the body. When a line holds more than one key, the first
			// branch in written order wins.
			while ((str = br.readLine()) != null) {
				System.out.println(str);
				if (str.indexOf("error=") >= 0) { // error
					err = MelvotroUtil.getData(str);
					firstConn.setErr(err);
					// An error value of "0" lets reading go on to the next fields; any other value
					// stops at once. For example, the lines error=0, lang=x, error=7 stop after
					// the third line, with lang set to x and err left as "7".
					if (!err.equalsIgnoreCase("0")) {
						break;
					}
				} else if (str.indexOf("lang=") >= 0) { // 언어
					firstConn.setLang(MelvotroUtil.getData(str));
				} else if (str.indexOf("m_version=") >= 0) {
					firstConn.setMversion(MelvotroUtil.getData(str));
				} else if (str.indexOf("file_path=") >= 0) { // 다운로드 서버명
					firstConn.setFile_path(MelvotroUtil.getData(str));
					// file_path is taken as the last field, so reading stops here instead of
					// waiting for end of stream, and any key that follows is ignored.
					break;
				}
			}
		} catch (SSLProtocolException se) {
			se.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Null only when the reader could not be created; otherwise any field not reached before a
		// break or end of stream never had its setter called.
		return firstConn;
	}

	/***********************************************************************************
	 * 1. 메소드 이름 : getSecondConn 2. 기능 : 전성 공인인증서 2차 접속 유무 확인 3. 입력 인자 : N/A 4.
	 * 리턴 값 : SecondConnBean[결과코드, 공인인증서 정보확인키, 장애 여부값,
	 * 공인(금융) 인증서 사용서비스 정보]
	 **********************************************************************************/
	public SecondConnBean getSecondConn() {
		StringBuffer buf = null;
		String str = null;
		BufferedReader br = null;
		PrintWriter out = null;
		String err = null;
		SecondConnBean secondConn = null;

		try {
			out = new PrintWriter(socket.getOutputStream(), true);

			buf = new StringBuffer();
			// Same request shape as getFirstConn, with only the path changed and an empty body.
			buf.append("POST /web/sslaccesscheck.jsp HTTP/1.1\n");
			buf.append("Content-Type:application/x-www-form-urlencoded; charset=euc-kr\n");
			buf.append("Accept-Encoding: *\n");
			buf.append("Host: " + host + ":" + port + "\n");
			buf.append("Content-Length:0\n");
			buf.append("Cache-Control: no-cache\n\n");

			out.write(buf.toString());
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.flush();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		try {
			br = new BufferedReader(new InputStreamReader(socket
					.getInputStream(), "EUC-KR"));
			secondConn = new SecondConnBean();

			// keysid, cert_auth and login_flag are set as they appear; login_flag ends the read,
			// so it is expected last.
			while ((str = br.readLine()) != null) {
				System.out.println(str);
				if (str.indexOf("error=") >= 0) { // error
					err = MelvotroUtil.getData(str);
					secondConn.setErr(err);
					// A non-"0" error keeps only the fields read before it.
					if (!err.equalsIgnoreCase("0")) {
						break;
					}
				} else if (str.indexOf("keysid=") >= 0) { // 공인인증서 정보 확인키
					secondConn.setKeysid(MelvotroUtil.getData(str));
				} else if (str.indexOf("cert_auth=") >= 0) { // 장애여부값
					secondConn.setCert_auth(MelvotroUtil.getData(str));
				} else if (str.indexOf("login_flag=") >= 0) { // 공인 및 금융 인증서
					// 사용서비스 정보
					secondConn.setLogin_flag(MelvotroUtil.getData(str));
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Null only if the reader could not be opened.
		return secondConn;
	}

	/***********************************************************************************
	 * 1. 메소드 이름 : getThirdConn 2. 기능 : 본인확인서비스, 전성 입선 분리 3. 입력 인자 : jsp파일명(String),
	 * Contype(String) 4. 리턴 값 : ThirdConnBean[결과코드, ip 주소, port번호 키값]
	 **********************************************************************************/
	public ThirdConnBean getThirdConn(String jspName, String contype) {
		StringBuffer buf = null;
		String str = null;
		BufferedReader br = null;
		PrintWriter out = null;
		String err = null;
		ThirdConnBean thirdConn = null;

		try {
			out = new PrintWriter(socket.getOutputStream(), true);

			buf = new StringBuffer();
			// jspName is placed after /web/ exactly as given, so it has to be usable as a path
			// segment.
			buf.append("POST /web/" + jspName + " HTTP/1.1\n");
			buf.append("Content-Type:application/x-www-form-urlencoded; charset=euc-kr\n");
			buf.append("Accept-Encoding: *\n");
			buf.append("Host: " + host + ":" + port + "\n");
			// Content-Length counts the characters of contype: a body of a=1&b=22 has 8 characters
			// and gives Content-Length:8. A null contype throws here and is caught, so no request
			// is sent, yet the read below still runs.
			buf.append("Content-Length:" + contype.length() + "\n");
			buf.append("Cache-Control: no-cache\n\n");
			// The body follows the blank line directly and is sent without a trailing newline.
			buf.append(contype);

			out.write(buf.toString());
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.flush();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		try {
			br = new BufferedReader(new InputStreamReader(socket
					.getInputStream(), "EUC-KR"));
			thirdConn = new ThirdConnBean();

			// ip= is tested before port=, and imsisid= ends the read; a non-"0" error stops it
			// sooner.
			while ((str = br.readLine()) != null) {
				System.out.println(str);
				if (str.indexOf("error=") >= 0) { // error
					err = MelvotroUtil.getData(str);
					thirdConn.setErr(err);
					if (!err.equalsIgnoreCase("0")) {
						break;
					}
				} else if (str.indexOf("ip=") >= 0) { // ip 주소를 가져온다.
					thirdConn.setIp(MelvotroUtil.getData(str));
				} else if (str.indexOf("port=") >= 0) { // port를 가져온다.
					thirdConn.setPort(MelvotroUtil.getData(str));
				} else if (str.indexOf("imsisid=") >= 0) { // context값 가져온다
					thirdConn.setImsisid(MelvotroUtil.getData(str));
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return thirdConn;
	}

	/***********************************************************************************
	 * 1. 메소드 이름 : getCertCenterConn 2. 기능 : 전성 입선 3. 입력 인자 : jsp 파일명(String),
	 * Contype(String) 4. 리턴 값 : ThirdConnBean[결과코드, state]
	 **********************************************************************************/
	public ThirdConnBean getCertCenterConn(String jspName, String contype) {
		StringBuffer buf = null;
		String str = null;
		BufferedReader br = null;
		PrintWriter out = null;
		String err = null;
		ThirdConnBean thirdConn = null;

		try {
			out = new PrintWriter(socket.getOutputStream(), true);

			buf = new StringBuffer();
			// Same request shape as getThirdConn, so the same Content-Length and null-contype
			// rules apply.
			buf.append("POST /web/" + jspName + " HTTP/1.1\n");
			buf.append("Content-Type:application/x-www-form-urlencoded; charset=euc-kr\n");
			buf.append("Accept-Encoding: *\n");
			buf.append("Host: " + host + ":" + port + "\n");
			buf.append("Content-Length:" + contype.length() + "\n");
			buf.append("Cache-Control: no-cache\n\n");
			buf.append(contype);

			out.write(buf.toString());
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.flush();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		try {
			br = new BufferedReader(new InputStreamReader(socket
					.getInputStream(), "EUC-KR"));
			thirdConn = new ThirdConnBean();

			// Only error and state are looked for, and state ends the read; lines with other keys
			// pass through and are only printed.
			while ((str = br.readLine()) != null) {
				System.out.println(str);
				if (str.indexOf("error=") >= 0) { // error
					err = MelvotroUtil.getData(str);
					thirdConn.setErr(err);
					if (!err.equalsIgnoreCase("0")) {
						break;
					}
				} else if (str.indexOf("state=") >= 0) { // state
					thirdConn.setState(MelvotroUtil.getData(str));
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Shares ThirdConnBean with getThirdConn, but only err and state are ever set here.
		return thirdConn;
	}

	/***********************************************************************************
	 * 1. 메소드 이름 : getCertCreateConn 2. 기능 : 본인확인서비스, 전성 입선 분리 3. 입력 인자 : jsp파일명(String),
	 * Contype(String) 4.리턴 값 : ThirdConnBean[결과코드, ip 주소, port, 고유식별번호]
	 **********************************************************************************/
	public ThirdConnBean getCertCreateConn(String jspName, String contype) {
		StringBuffer buf = null;
		String str = null;
		BufferedReader br = null;
		PrintWriter out = null;
		String err = null;
		ThirdConnBean thirdConn = null;

		try {
			out = new PrintWriter(socket.getOutputStream(), true);

			buf = new StringBuffer();
			buf.append("POST /web/" + jspName + " HTTP/1.1\n");
			buf.append("Content-Type:application/x-www-form-urlencoded; charset=euc-kr\n");
			buf.append("Accept-Encoding: *\n");
			buf.append("Host: " + host + ":" + port + "\n");
			buf.append("Content-Length:" + contype.length() + "\n");
			buf.append("Cache-Control: no-cache\n\n");
			buf.append(contype);

			out.write(buf.toString());
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.flush();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		try {
			br = new BufferedReader(new InputStreamReader(socket
					.getInputStream(), "EUC-KR"));
			thirdConn = new ThirdConnBean();

			// Uses the same keys as getThirdConn plus uidsid. Here imsisid no longer ends the
			// read; uidsid does, so a reply without uidsid is read to end of stream.
			while ((str = br.readLine()) != null) {
				System.out.println(str);
				if (str.indexOf("error=") >= 0) { // error
					err = MelvotroUtil.getData(str);
					thirdConn.setErr(err);
					if (!err.equalsIgnoreCase("0")) {
						break;
					}
				} else if (str.indexOf("ip=") >= 0) { // ip 주소를 가져온다.
					thirdConn.setIp(MelvotroUtil.getData(str));
				} else if (str.indexOf("port=") >= 0) { // port를 가져온다.
					thirdConn.setPort(MelvotroUtil.getData(str));
				} else if (str.indexOf("imsisid=") >= 0) { // context값 가져온다
					thirdConn.setImsisid(MelvotroUtil.getData(str));
				} else if (str.indexOf("uidsid=") >= 0) { // 고유식별정보처리번호
					// 가져온다.
					thirdConn.setUidsid(MelvotroUtil.getData(str));
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// ip, port, imsisid and uidsid are set only if they arrive before a non-"0" error.
		return thirdConn;
	}

	/***********************************************************************************
	 * 1. 메소드 이름 : getUserResultConn 2. 기능 : 에러여부 3. 입력 인자 : Contype(String) 4.
	 * 리턴 값 : FirstConnBean[빈 객체]
	 **********************************************************************************/
	public FirstConnBean getUserResultConn(String contype) {
		StringBuffer buf = null;
		String str = null;
		BufferedReader br = null;
		PrintWriter out = null;
		FirstConnBean firstConn = null;

		try {
			out = new PrintWriter(socket.getOutputStream(), true);

			buf = new StringBuffer();
			// Unlike the other requests this one sends Accept-Encoding:binary, and its reply is
			// printed but not parsed.
			buf.append("POST /web/clinet_error_remote.jsp HTTP/1.1\n");
			buf
					.append("Content-Type:application/x-www-form-urlencoded; charset=euc-kr\n");
			buf.append("Accept-Encoding:binary\n");
			buf.append("Host: " + host + ":" + port + "\n");
			buf.append("Content-Length:" + contype.length() + "\n");
			buf.append("Cache-Control: no-cache\n\n");
			buf.append(contype);

			out.write(buf.toString());
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.flush();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		try {
			br = new BufferedReader(new InputStreamReader(socket
					.getInputStream(), "EUC-KR"));
			// The bean gets no setter calls, so the caller receives an empty FirstConnBean, or
			// null if the reader could not be created.
			firstConn = new FirstConnBean();

			// No key ends this loop, so it runs until the server closes the stream or a read
			// fails, printing every line.
			while ((str = br.readLine()) != null) {
				System.out.println(str);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return firstConn;
	}
}
