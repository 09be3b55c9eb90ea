/*
 * Opens TLS sockets to one host and port, pinning the server certificate on first use. The
 * constructor either loads the saved certificate into trusted, or makes a first connection whose
 * handshake captures the server's leaf certificate and then writes its encoded form to the file.
 * Each later getSSLSocket call runs the same connect, whose trust manager compares the presented
 * leaf certificate with trusted, so the constructor must finish before sockets are requested.
 * Failures in both the constructor and getSSLSocket are logged, not thrown.
 */
package com.melvotro.conn;

import android.content.Context;

import com.melvotro.util.MelvotroLog;
import com.melvotro.util.MelvotroUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL 터널링 소켓.
 * 처음 접속한 서버의 인증서를 SECUREWORKS/files/<type>certs 에 저장해 두고(최초 사용 시 신뢰),
 * 이후 다른 인증서를 내미는 서버와는 접속하지 않는다.
 */
public class MelvotroSSLSocket {
	String host;
	int port;
	/**
	 * The name is the files directory joined with the type and "certs", so each type keeps its own
	 * saved certificate.
	 */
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
				// trusted was set by checkServerTrusted during the handshake inside connect, so it
				// is non-null here whenever connect returned.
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
				// Only the first certificate of the chain is kept and compared; X509Certificate
				// equality compares the encoded forms.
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
			return connect();
		} catch (Exception e) {
			MelvotroLog.write("E : getSSLSocket() Exception : " + e);
			e.printStackTrace();
			return null;
		}
	}
}
