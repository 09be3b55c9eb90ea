package com.melvotro.conn;

import android.content.Context;

import com.melvotro.util.MelvotroLog;
import com.melvotro.util.MelvotroUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL 터널링 소켓.
 * 처음 접속한 서버의 인증서를 SECUREWORKS/files/<type>certs 에 저장해 두고(최초 사용 시 신뢰),
 * 이후 다른 인증서를 내미는 서버와는 접속하지 않는다.
 * 단말의 SSL 소켓처럼 스트림의 close()는 소켓을 닫지 않고, 소켓의 close()만 접속을 닫는다.
 */
public class MelvotroSSLSocket {
	String host;
	int port;
	File certFile;
	X509Certificate trusted = null;

	public MelvotroSSLSocket(Context context, String host, int port, String type) {
		this.host = host;
		this.port = port;
		this.certFile = new File(MelvotroUtil.makeMelvotroDir("/files") + type + "certs");

		try {
			if (certFile.isFile()) {
				FileInputStream in = new FileInputStream(certFile);
				trusted = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
				in.close();
			} else {
				SSLSocket first = connect();
				FileOutputStream out = new FileOutputStream(certFile);
				out.write(trusted.getEncoded());
				out.close();
				first.close();
			}
		} catch (Exception e) {
			MelvotroLog.write("E : MelvotroSSLSocket(" + type + ") Exception : " + e);
			e.printStackTrace();
		}
	}

	private SSLSocket connect() throws Exception {
		TrustManager tm = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				throw new CertificateException("client certificates are not used");
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				if (trusted == null) {
					trusted = chain[0];
				} else if (!trusted.equals(chain[0])) {
					throw new CertificateException("server certificate differs from the saved one : " + host + ":" + port);
				}
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new TrustManager[] { tm }, null);
		SSLSocket socket = (SSLSocket) ctx.getSocketFactory().createSocket(host, port);
		socket.startHandshake();
		return socket;
	}

	/**
	 * @return 접속된 소켓, 실패하면 null
	 */
	public SSLSocket getSSLSocket() {
		try {
			return new DeviceSSLSocket(connect());
		} catch (Exception e) {
			MelvotroLog.write("E : getSSLSocket() Exception : " + e);
			e.printStackTrace();
			return null;
		}
	}

	/** 스트림의 close()를 무시하는 SSL 소켓 (단말의 동작) */
	static class DeviceSSLSocket extends SSLSocket {
		final SSLSocket s;

		DeviceSSLSocket(SSLSocket s) {
			this.s = s;
		}

		public InputStream getInputStream() throws IOException {
			return new FilterInputStream(s.getInputStream()) {
				public void close() {
				}
			};
		}

		public OutputStream getOutputStream() throws IOException {
			return new FilterOutputStream(s.getOutputStream()) {
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
				}

				public void close() throws IOException {
					flush();
				}
			};
		}

		public synchronized void close() throws IOException {
			s.close();
		}

		public String[] getSupportedCipherSuites() {
			return s.getSupportedCipherSuites();
		}

		public String[] getEnabledCipherSuites() {
			return s.getEnabledCipherSuites();
		}

		public void setEnabledCipherSuites(String[] suites) {
			s.setEnabledCipherSuites(suites);
		}

		public String[] getSupportedProtocols() {
			return s.getSupportedProtocols();
		}

		public String[] getEnabledProtocols() {
			return s.getEnabledProtocols();
		}

		public void setEnabledProtocols(String[] protocols) {
			s.setEnabledProtocols(protocols);
		}

		public SSLSession getSession() {
			return s.getSession();
		}

		public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
			s.addHandshakeCompletedListener(listener);
		}

		public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
			s.removeHandshakeCompletedListener(listener);
		}

		public void startHandshake() throws IOException {
			s.startHandshake();
		}

		public void setUseClientMode(boolean mode) {
			s.setUseClientMode(mode);
		}

		public boolean getUseClientMode() {
			return s.getUseClientMode();
		}

		public void setNeedClientAuth(boolean need) {
			s.setNeedClientAuth(need);
		}

		public boolean getNeedClientAuth() {
			return s.getNeedClientAuth();
		}

		public void setWantClientAuth(boolean want) {
			s.setWantClientAuth(want);
		}

		public boolean getWantClientAuth() {
			return s.getWantClientAuth();
		}

		public void setEnableSessionCreation(boolean flag) {
			s.setEnableSessionCreation(flag);
		}

		public boolean getEnableSessionCreation() {
			return s.getEnableSessionCreation();
		}
	}
}
