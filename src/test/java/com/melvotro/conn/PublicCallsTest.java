/*
 * Calls the connection classes directly, without screens. The first test covers DstInfoThread's
 * line protocol on port 8008. The second runs the sequence of web, policy and proxy requests that
 * a login makes against the gateway started by GatewayHost. That sequence depends on its order:
 * the keysid from the second web call goes into the login form. The login reply gives the policy
 * port and the imsisid token that the policy and proxy calls carry, and the relay reuses one
 * socket after its connect reply.
 */
package com.melvotro.conn;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melvotro.activity.LoginIdPassTest;
import com.melvotro.activity.MelvotroConnActivity;
import com.melvotro.activity.ProxyTest;
import com.melvotro.bean.ThirdConnBean;
import com.melvotro.conn.dstinfo.DstInfoThread;
import com.melvotro.host.GatewayHost;
import com.melvotro.util.MelvotroUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;

/** The public calls no screen uses. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
	static final String H = "127.0.0.1";

	@Test
	public void dstInfoThreadTurnsIpAndPortIntoTheConnectString() throws Exception {
		// A bare group built without logging in, needed only to receive the thread's connect
		// string.
		MelvotroConnActivity group = Robolectric.buildActivity(MelvotroConnActivity.class).setup().get();
		List<Integer> messages = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				messages.add(m.what);
			}
		};
		// The thread listens on 8008 and answers each well-formed ip:port line with ok; the test
		// connects once it binds.
		DstInfoThread thread = new DstInfoThread("user1", group, handler);
		thread.setDaemon(true);
		thread.start();
		Socket s = LoginIdPassTest.connectWhenListening(8008);
		PrintWriter out = new PrintWriter(s.getOutputStream(), true);
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
		out.println("10.0.0.5:80");
		assertEquals("ok", in.readLine());
		assertEquals("connect|user1|10.0.0.5|80|0", group.getConnStr());
		LoginIdPassTest.waitFor(() -> messages.equals(List.of(0)));
		out.println("no port");
		out.println("10.0.0.6:81");
		assertEquals("ok", in.readLine());

		// An empty ip before the colon gets no answer within 2.5 seconds.
		out.println(":80");
		s.setSoTimeout(2500);
		try {
			fail("answered " + in.readLine());
		} catch (SocketTimeoutException expected) {
		}
		s.close();

		// a client that resets its connection ends the thread; a new one can listen on the port again
		Socket reset = new Socket("127.0.0.1", 8008);
		// A linger time of zero makes close send a reset instead of ending the connection
		// normally.
		reset.setSoLinger(true, 0);
		reset.close();
		thread.join(10000);
		assertFalse(thread.isAlive());
		DstInfoThread again = new DstInfoThread("user1", group, handler);
		again.setDaemon(true);
		again.start();
		s = LoginIdPassTest.connectWhenListening(8008);
		s.setSoTimeout(2500);
		new PrintWriter(s.getOutputStream(), true).println("10.0.0.7:82");
		assertEquals("ok", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
		s.close();
	}

	/** A connection to the gateway's service on this port, as the app opens it. */
	static SSLSocket socket(int port, String type) {
		return new MelvotroSSLSocket(RuntimeEnvironment.getApplication(), H, port, type).getSSLSocket();
	}

	@Test
	public void eachCallReadsItsReplyAndConnectRelaysOnTheSameSocket() throws Exception {
		// Starts the gateway only if nothing answers on 443. Every call below opens its own
		// socket, except the relay.
		GatewayHost.start();
		assertEquals("101", new ConnectWeb(socket(443, "web"), H).getFirstConn().getMversion());
		String keysid = new ConnectWeb(socket(443, "web"), H).getSecondConn().getKeysid();
		ThirdConnBean login = new ConnectWeb(socket(443, "web"), H).getThirdConn("cplogin.jsp",
				"contype=TP&keysid=" + keysid + "&userid=user1&passwd=pass1&pcid=&loginselect=0&cert=&vid=");
		// The login reply's port is where the policy service listens, and its imsisid is the token
		// that the policy and proxy calls send.
		int policy = Integer.parseInt(login.getPort());
		assertEquals("user1", new ConnectPolicy(socket(policy, "policy"), H, policy).getPolicy(login.getImsisid()).getUserId());
		assertEquals("0|", new ConnectPolicy(socket(policy, "policy"), H, policy).putSystemInfo("user1", "|cpu|"));
		assertEquals("0", new ConnectProxy(socket(8000, "proxy")).getProxyLogin("user1", login.getImsisid()).getErr());
		assertEquals("0\n", new ConnectProxy(socket(8000, "proxy")).getProxyData("login|user1|0|" + login.getImsisid()));
		SSLSocket relay = socket(8000, "proxy");
		// After the connect line is answered with 0, the same socket carries raw bytes to the echo
		// server and back.
		assertEquals("0", new ConnectProxy(relay).getProxyData("connect|user1|127.0.0.1|" + ProxyTest.echoServer() + "|0|" + login.getImsisid()));
		relay.getOutputStream().write("echo".getBytes());
		assertEquals("echo", new String(relay.getInputStream().readNBytes(4)));
		relay.close();
		assertNotNull(new ConnectWeb(socket(443, "web"), H).getUserResultConn("contype=TP&err=1"));

		// The certificate calls reuse the keysid. Retype CL checks the account; CI, with userpw
		// added, issues a certificate whose key getCert writes as uidsid.key under the Certs
		// directory.
		String centre = "certuserid=user1&certpwd=pass1&contype=TP&retype=CL&keysid=" + keysid;
		assertEquals("0", new ConnectWeb(socket(443, "web"), H).getCertCenterConn("cpcertlogincheck.jsp", centre).getState());
		ThirdConnBean issued = new ConnectWeb(socket(443, "web"), H).getCertCreateConn("cpcertlogincheck.jsp",
				centre.replace("&retype=CL&", "&retype=CI&") + "&userpw=certpw");
		String certs = MelvotroUtil.makeMelvotroDir("/Certs");
		new ConnectPolicy(socket(policy, "policy"), H, policy).getCert(issued.getImsisid(), issued.getUidsid(), certs);
		assertTrue(new File(certs + issued.getUidsid() + ".key").length() > 0);
		assertEquals("0", new ConnectProxy(socket(8000, "proxy")).getProxyLogout("user1").getErr());
	}
}
