/*
 * Makes a CA key pair and certificate and a TLS server key store at start. It then opens three TLS
 * servers and a UDP responder on the configured address, and an HTTP server that serves the update
 * file. Each accepted TLS connection runs on its own daemon thread and is closed once its handler
 * returns. The login and certificate pages record sessions under random hex ids; the policy, proxy
 * and alive services look these up, and a proxy logout removes all of a user's sessions. Settings
 * are read from the files again on every lookup, so edits take effect without a restart.
 */
package gateway;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.AlgorithmParameters;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.io.pem.PemObject;

/**
 * STAND-IN for the SSL-VPN gateway that the app is a client of (no such server can be had here).
 * It serves, on one address of this machine (setting "address", 127.0.0.1 by default):
 * the TLS web service (cpupdatecheck, sslaccesscheck, cplogin, cpcertlogincheck, clinet_error_remote),
 * the TLS policy service (RuleProcess, SystemInfo), the TLS proxy service (login, logout, connect and relay),
 * the UDP alive service on the proxy port, and plain HTTP serving the update file.
 * Accounts, the policy's server list and the update file are data files beside gateway.properties; the
 * settings are read again on every request, from gateway.properties and then an optional overrides file.
 * Decided here where the app leaves it open: error codes (101 unknown user, 102 wrong password,
 * 103 unknown keysid, 104 certificate refused, 105 unknown session), tmpData's token is the text after
 * its last '|', the key and certificates (its own CA, made at start) live only as long as the process.
 * Usage: java gateway.Gateway stubs/gateway/gateway.properties [overrides.properties]
 */
public class Gateway {
	static final Charset EUC_KR = Charset.forName("EUC-KR");
	static final SecureRandom RANDOM = new SecureRandom();

	final File settingsFile;
	final File overridesFile;
	final Set<String> keysids = ConcurrentHashMap.newKeySet();
	final Map<String, Session> sessions = new ConcurrentHashMap<>();
	KeyPair caKeys;
	X509Certificate caCert;

	static class Session {
		String user;
		String crt;
		String key;
	}

	Gateway(File settingsFile, File overridesFile) {
		this.settingsFile = settingsFile;
		this.overridesFile = overridesFile;
	}

	public static void main(String[] args) throws Exception {
		Gateway g = new Gateway(new File(args[0]), args.length > 1 ? new File(args[1]) : null);
		g.start();
		System.out.println("gateway ready");
		Thread.currentThread().join();
	}

	Properties settings() {
		Properties p = new Properties();
		for (File f : new File[] { settingsFile, overridesFile }) {
			if (f != null && f.isFile()) {
				try (InputStream in = new FileInputStream(f)) {
					p.load(in);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return p;
	}

	String setting(String name) {
		return settings().getProperty(name);
	}

	int port(String name) {
		return Integer.parseInt(setting(name));
	}

	File dataFile(String name) {
		File f = new File(setting(name));
		return f.isAbsolute() ? f : new File(settingsFile.getAbsoluteFile().getParentFile(), f.getPath());
	}

	void start() throws Exception {
		caKeys = newKeyPair();
		caCert = issue("CN=Gateway CA", caKeys.getPublic(), true);
		KeyPair tlsKeys = newKeyPair();
		X509Certificate tlsCert = issue("CN=gateway", tlsKeys.getPublic(), false);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("gateway", tlsKeys.getPrivate(), new char[0], new X509Certificate[] { tlsCert, caCert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, new char[0]);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);

		InetAddress address = InetAddress.getByName(setting("address"));
		serve(tls.getServerSocketFactory().createServerSocket(port("policy_port"), 50, address), this::policy);
		serve(tls.getServerSocketFactory().createServerSocket(port("proxy_port"), 50, address), this::proxy);
		alive(new DatagramSocket(port("proxy_port"), address));

		HttpServer http = HttpServer.create(new InetSocketAddress(address, port("http_port")), 10);
		http.createContext("/MelvoTro.apk", exchange -> {
			byte[] apk = Files.readAllBytes(dataFile("apk").toPath());
			exchange.sendResponseHeaders(200, apk.length);
			exchange.getResponseBody().write(apk);
			exchange.close();
		});
		http.start();
		serve(tls.getServerSocketFactory().createServerSocket(port("web_port"), 50, address), this::web);
	}

	/** Accepts connections, one thread each; the handler's socket is closed after it. */
	void serve(ServerSocket server, Consumer<Socket> handler) {
		daemon(() -> {
			while (true) {
				Socket s;
				try {
					s = server.accept();
				} catch (IOException e) {
					return;
				}
				daemon(() -> {
					try {
						handler.accept(s);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						close(s);
					}
				});
			}
		});
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			// already closed
		}
	}

	static void reply(Socket s, String... lines) {
		try {
			OutputStream out = s.getOutputStream();
			for (String line : lines) {
				out.write((line + "\n").getBytes(EUC_KR));
			}
			out.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** One command written with no terminator: what one read brings (the client writes it in one flush). */
	static String command(Socket s) throws IOException {
		byte[] b = new byte[8192];
		int n = s.getInputStream().read(b);
		return n < 0 ? "" : new String(b, 0, n, EUC_KR);
	}

	static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			b.write(c);
		}
		return c < 0 && b.size() == 0 ? null : new String(b.toByteArray(), EUC_KR).trim();
	}

	// ---------------------------------------------------------------- web service

	void web(Socket s) {
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String request = line(in);
			if (request == null) {
				return;
			}
			String page = request.split(" ")[1].substring("/web/".length());
			int length = 0;
			String header;
			while ((header = line(in)) != null && header.length() > 0) {
				if (header.toLowerCase().startsWith("content-length:")) {
					length = Integer.parseInt(header.substring(15).trim());
				}
			}
			// the body that Content-Length announces, form-decoded; a body that doesn't come ends the request
			s.setSoTimeout(5000);
			Map<String, String> form = new HashMap<>();
			String body = new String(in.readNBytes(length), EUC_KR);
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), EUC_KR));
				}
			}
			reply(s, "HTTP/1.1 200 OK", "Content-Type: text/plain; charset=euc-kr", "Connection: close", "");
			switch (page) {
			case "cpupdatecheck.jsp":
				Properties p = settings();
				String version = p.getProperty("m_version");
				String error = p.getProperty("error");
				if (!error.equals("0")) {
					reply(s, "error=" + error);
				} else if (version == null || version.isEmpty()) {
					reply(s, "error=0", "lang=kr", "file_path=updatefiles");
				} else {
					reply(s, "error=0", "lang=kr", "m_version=" + version, "file_path=updatefiles");
				}
				break;
			case "sslaccesscheck.jsp":
				String keysid = newId();
				keysids.add(keysid);
				reply(s, "error=0", "keysid=" + keysid, "cert_auth=" + setting("cert_auth"),
						"login_flag=" + setting("login_flag"));
				break;
			case "cplogin.jsp":
				login(s, form);
				break;
			case "cpcertlogincheck.jsp":
				certCenter(s, form);
				break;
			default:
				reply(s, "error=0");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The error code for a user id and password, or null when they are right. */
	String checkPassword(String user, String password) throws IOException {
		Properties accounts = new Properties();
		try (InputStream in = new FileInputStream(dataFile("accounts"))) {
			accounts.load(in);
		}
		if (user == null || !accounts.containsKey(user)) {
			return "101";
		}
		return accounts.getProperty(user).equals(password) ? null : "102";
	}

	void login(Socket s, Map<String, String> form) throws IOException {
		String user = form.get("userid");
		String select = form.get("loginselect");
		String err = keysids.contains(form.get("keysid")) ? null : "103";
		if (err == null && !"1".equals(select)) {
			err = checkPassword(user, form.get("passwd"));
		}
		if (err == null && ("1".equals(select) || "3".equals(select))) {
			err = checkCertificate(user, form.get("cert"));
		}
		if (err != null) {
			reply(s, "error=" + err);
			return;
		}
		Session session = new Session();
		session.user = user;
		reply(s, "error=0", "ip=" + setting("address"), "port=" + setting("policy_port"), "imsisid=" + open(session));
	}

	/** null when the certificate text (as CertFileBean sends it, form-decoded) was issued by this gateway's CA to the user. */
	String checkCertificate(String user, String text) {
		try {
			byte[] der = Base64.getMimeDecoder().decode(text);
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(der));
			cert.verify(caCert.getPublicKey());
			cert.checkValidity();
			X500Name subject = new JcaX509CertificateHolder(cert).getSubject();
			String cn = IETFUtils.valueToString(subject.getRDNs(BCStyle.CN)[0].getFirst().getValue());
			return cn.equals(user) ? null : "104";
		} catch (Exception e) {
			return "104";
		}
	}

	void certCenter(Socket s, Map<String, String> form) throws Exception {
		String user = form.get("certuserid");
		String err = keysids.contains(form.get("keysid")) ? null : "103";
		if (err == null) {
			err = checkPassword(user, form.get("certpwd"));
		}
		if (err != null) {
			reply(s, "error=" + err);
		} else if ("CI".equals(form.get("retype"))) {
			KeyPair keys = newKeyPair();
			X509Certificate cert = issue("CN=" + user, keys.getPublic(), false);
			Session session = new Session();
			session.user = user;
			session.crt = pem(cert);
			session.key = encryptedKey(keys.getPrivate(), form.get("userpw"));
			reply(s, "error=0", "ip=" + setting("address"), "port=" + setting("policy_port"), "imsisid=" + open(session),
					"uidsid=" + user + "_" + cert.getSerialNumber().toString(16));
		} else {
			reply(s, "error=0", "state=0");
		}
	}

	String open(Session session) {
		String id = newId();
		sessions.put(id, session);
		return id;
	}

	static String newId() {
		return new BigInteger(64, RANDOM).toString(16);
	}

	// ---------------------------------------------------------------- certificates

	static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	X509Certificate issue(String subject, PublicKey key, boolean ca) throws Exception {
		X500Name issuer = caCert == null ? new X500Name(subject) : new JcaX509CertificateHolder(caCert).getSubject();
		PrivateKey signer = caKeys.getPrivate();
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, new BigInteger(63, RANDOM),
				new Date(now - 86400000L), new Date(now + 365 * 86400000L), new X500Name(subject), key);
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		return new JcaX509CertificateConverter()
				.getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
	}

	static String pem(Object o) throws IOException {
		StringWriter w = new StringWriter();
		try (JcaPEMWriter pw = new JcaPEMWriter(w)) {
			pw.writeObject(o);
		}
		return w.toString();
	}

	/** Encrypted PKCS#8 (PKCS#12 PBE with SHA-1 and 3DES), as PKCS8Key reads it. */
	static String encryptedKey(PrivateKey key, String password) throws Exception {
		String alg = "PBEWithSHA1AndDESede";
		byte[] salt = new byte[8];
		RANDOM.nextBytes(salt);
		PBEParameterSpec spec = new PBEParameterSpec(salt, 2048);
		Cipher c = Cipher.getInstance(alg, "SunJCE");
		c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(alg, "SunJCE").generateSecret(new PBEKeySpec(password.toCharArray())), spec);
		AlgorithmParameters params = AlgorithmParameters.getInstance(alg, "SunJCE");
		params.init(spec);
		return pem(new PemObject("ENCRYPTED PRIVATE KEY", new EncryptedPrivateKeyInfo(params, c.doFinal(key.getEncoded())).getEncoded()));
	}

	/** A PEM text on one line, '|' for its line breaks. */
	static String oneLine(String pem) {
		return pem.trim().replace("\r", "").replace("\n", "|");
	}

	// ---------------------------------------------------------------- policy service

	void policy(Socket s) {
		try {
			String[] cmd = command(s).split("\\|");
			if (cmd[0].equals("RuleProcess")) {
				Session session = sessions.get(cmd[1]);
				if (session == null) {
					return;
				}
				if (session.crt != null) {
					reply(s, "TRUINCERTCRT START", oneLine(session.crt), "TRUINCERTKEY START", oneLine(session.key));
					return;
				}
				reply(s, "USERID START", session.user, "MELVOTRO SELECT START", "0", "SERVER NAME LIST START");
				reply(s, Files.readAllLines(dataFile("servers").toPath()).stream().filter(l -> !l.isBlank())
						.toArray(String[]::new));
				reply(s, "SERVER NAME LIST END", "MELVOTRO START", "1#" + setting("proxy_port"), "CACHE START", "0",
						"PROCESSID START", "0", "TRUINTIME START", String.valueOf(System.currentTimeMillis() / 1000));
			} else if (cmd[0].equals("SystemInfo")) {
				reply(s, "0|");
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// ---------------------------------------------------------------- proxy and alive services

	boolean live(String user, String imsisid) {
		Session session = imsisid == null ? null : sessions.get(imsisid);
		return session != null && session.user.equals(user);
	}

	void proxy(Socket s) {
		try {
			String[] cmd = command(s).split("\\|");
			switch (cmd[0]) {
			case "login":
				reply(s, "login|" + (live(cmd[1], cmd[3]) ? "0" : "105"));
				break;
			case "logout":
				sessions.values().removeIf(session -> session.user.equals(cmd[1]));
				reply(s, "logout|0");
				break;
			case "connect":
				if (!live(cmd[1], cmd[5])) {
					reply(s, "connect|105|unknown session");
					return;
				}
				Socket server;
				try {
					server = new Socket(cmd[2], Integer.parseInt(cmd[3]));
				} catch (IOException e) {
					reply(s, "connect|1|" + e.getMessage());
					return;
				}
				reply(s, "connect|0|ok");
				Thread up = new Thread(() -> pump(s, server));
				up.start();
				pump(server, s);
				up.join();
				close(server);
				break;
			default:
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Copies from one socket to the other until either side ends, then closes both. */
	static void pump(Socket from, Socket to) {
		byte[] b = new byte[4096];
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			int n;
			while ((n = in.read(b)) > 0) {
				out.write(b, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// one side went away
		} finally {
			close(from);
			close(to);
		}
	}

	void alive(DatagramSocket udp) {
		daemon(() -> {
			byte[] b = new byte[1024];
			while (true) {
				try {
					DatagramPacket p = new DatagramPacket(b, b.length);
					udp.receive(p);
					String data = new String(p.getData(), 0, p.getLength(), EUC_KR);
					String token = data.substring(data.lastIndexOf('|') + 1);
					String answer = sessions.containsKey(token) ? "0|alive" : "-1|" + token + " is not exist";
					byte[] a = answer.getBytes(EUC_KR);
					udp.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
				} catch (IOException e) {
					return;
				}
			}
		});
	}
}
