package com.melvotro.conn;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melvotro.activity.LoginIdPassTest;
import com.melvotro.activity.MelvotroConnActivity;
import com.melvotro.conn.dstinfo.DstInfoThread;
import com.melvotro.host.GatewayHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/** Job 14: the public calls no screen uses. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
	@Test
	public void dstInfoThreadTurnsIpAndPortIntoTheConnectString() throws Exception {
		MelvotroConnActivity group = Robolectric.buildActivity(MelvotroConnActivity.class).setup().get();
		List<Integer> messages = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				messages.add(m.what);
			}
		};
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

		out.println(":80");
		s.setSoTimeout(2500);
		try {
			fail("answered " + in.readLine());
		} catch (SocketTimeoutException expected) {
		}
		s.close();
	}

	@Test
	public void userResultConnPostsAndReturnsWhenTheReplyEnds() throws Exception {
		GatewayHost.start();
		MelvotroSSLSocket web = new MelvotroSSLSocket(RuntimeEnvironment.getApplication(), "127.0.0.1", 443, "web");
		assertNotNull(new ConnectWeb(web.getSSLSocket(), "127.0.0.1").getUserResultConn("contype=TP&err=1"));
	}
}
