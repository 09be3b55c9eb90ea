/*
 * Exercises the connected screen's list of destinations and the local proxies it runs, after a
 * login whose policy server list is written to a file. Each test logs in through
 * LoginIdPassTest.login and keeps the group and the connected screen in fields. It drives the list
 * with item clicks, button clicks and dialog buttons, idling the main looper after each so that
 * dialogs and toasts appear. After each test, stopProxies stops whatever proxy threads the screen
 * holds in hm. Traffic checks use real sockets: an echo server on a free port, the local proxy
 * ports counted from 10001, and for FTP a Python server in a Linux network namespace.
 */
package com.melvotro.activity;

import static com.melvotro.activity.LoginIdPassTest.connected;
import static com.melvotro.activity.LoginIdPassTest.shadow;
import static com.melvotro.activity.LoginIdPassTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import com.melvotro.R;
import com.melvotro.bean.DstInfoBean;
import com.melvotro.conn.proxy.ProxyThread;
import com.melvotro.host.GatewayHost;
import com.melvotro.util.MelvotroUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The connected screen's proxy list, running proxies through the gateway, FTP passive mode. */
@RunWith(RobolectricTestRunner.class)
public class ProxyTest {
	/**
	 * Set by login; stopProxies reads csa, so a test that never logs in leaves it null and nothing
	 * is stopped.
	 */
	MelvotroConnActivity group;
	ConnSuccessActivity csa;

	/** Stops the proxies a test ran, as disconnect does, so that their local ports are free again. */
	@After
	public void stopProxies() throws Exception {
		if (csa != null) {
			// Each proxy thread is stopped and joined for up to five seconds, so its listening
			// port is released before the next test binds the same local ports.
			for (Object pt : csa.hm.values()) {
				((ProxyThread) pt).stopProxyThread(true);
				((ProxyThread) pt).join(5000);
			}
		}
	}

	/** Logs in with a policy whose server list is these entries. */
	void login(String... servers) throws Exception {
		// Each entry becomes one line of a server list file, written fresh on each call and passed
		// through login as the servers setting. The add-modify-delete test logs in again with the
		// same file.
		File list = new File("target/servers-proxy-test.txt");
		Files.write(list.toPath(), (String.join("\n", servers) + "\n").getBytes());
		group = LoginIdPassTest.login("servers", list.getAbsolutePath());
		csa = connected(group);
	}

	/** A server on this machine that sends back what it gets. */
	public static int echoServer() throws Exception {
		// Port 0 lets the system pick a free port, which is returned to the caller. The daemon
		// thread serves one client at a time, echoes until that client closes, and does not keep
		// the JVM alive.
		ServerSocket server = new ServerSocket(0);
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					byte[] b = new byte[1024];
					for (int n; (n = in.read(b)) > 0;) {
						out.write(b, 0, n);
					}
					s.close();
				}
			} catch (Exception e) {
				// closed
			}
		});
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	void select(int position) {
		ListView list = (ListView) csa.findViewById(R.id.dstlistview);
		// An item click selects the entry that the run, modify and delete buttons then act on.
		shadowOf(list).performItemClick(position);
	}

	void click(int id) {
		csa.findViewById(id).performClick();
		// Idling after the click lets posted work such as dialogs and toasts appear before the
		// test checks them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void answer(int button) {
		ConnectTest.dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Run on the selected entry; the question about the apps is answered. */
	void run(int answer) {
		// Which button runs is chosen by the caller; the tests show that the positive answer's
		// follow-up depends on the entry's type.
		click(R.id.runBtn);
		answer(answer);
	}

	static String echo(int localPort, String text) throws Exception {
		try (Socket s = new Socket("127.0.0.1", localPort)) {
			// Reads back exactly as many bytes as the text has characters, so the text must be
			// single-byte. A missing reply fails after ten seconds rather than hanging.
			s.setSoTimeout(10000);
			s.getOutputStream().write(text.getBytes());
			byte[] b = new byte[text.length()];
			int n = 0;
			while (n < b.length) {
				n += s.getInputStream().read(b, n, b.length - n);
			}
			return new String(b);
		}
	}

	/** An app installed on the device, with a launcher activity of this label. */
	static void installApp(String pkg, String label) {
		// Registers the package, its Main activity and a MAIN/LAUNCHER filter, so a launcher query
		// on the shadow package manager returns the app under this label.
		ActivityInfo ai = new ActivityInfo();
		ai.packageName = pkg;
		ai.name = pkg + ".Main";
		ai.nonLocalizedLabel = label;
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(pi);
		pm.addOrUpdateActivity(ai);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(new ComponentName(pkg, ai.name), launcher);
	}

	@Test
	public void policyEntriesAreMergedWithTheSavedListAndTheNotificationShows() throws Exception {
		ArrayList<DstInfoBean> saved = new ArrayList<>();
		// The saved list has one entry on local port 10002, which a policy entry also gets, and
		// one on 12000 that no policy entry uses.
		saved.add(new DstInfoBean("GEN", "old(22)", "10002", "10.1.1.1", "22"));
		saved.add(new DstInfoBean("GEN", "mine(23)", "12000", "10.1.1.2", "23"));
		// Serializes the list to dstlist in the app's dst directory before login, so the connected
		// screen has a saved list to merge.
		try (ObjectOutputStream out = new ObjectOutputStream(
				new FileOutputStream(MelvotroUtil.makeMelvotroDir("/dst") + "/dstlist"))) {
			out.writeObject(saved);
		}
		// Two host entries, the second with two port pairs, and one /16 network entry.
		login("web|127.0.0.1|255.255.255.255|80:80", "files|127.0.0.1|255.255.255.255|21:21|7000:7000|ICMP",
				"lan|10.10.0.0|255.255.0.0|80:80");
		List<String> rows = new ArrayList<>();
		for (DstInfoBean d : csa.arItem) {
			rows.add(d.getType() + " " + d.getTitle() + " " + d.getLocalPort() + " " + d.getServerPort());
		}
		// The three rows built from the host entries come first. Counted from 10001, they get
		// their local ports in reverse of list order: files(21) 10001, files(7000) 10002, web
		// 10003. Port 21 is typed FTP and port 80 WEB. The /16 entry gives no row, the saved
		// old(22) on 10002 is gone, and mine(23) stays last on 12000.
		assertEquals(List.of("WEB web(80) 10003 80", "GEN files(7000) 10002 7000", "FTP files(21) 10001 21",
				"GEN mine(23) 12000 23"), rows);
		NotificationManager nm = (NotificationManager) csa.getSystemService(Context.NOTIFICATION_SERVICE);
		// One notification while connected; the disconnect below must remove it.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());

		click(R.id.disconnect);
		LoginIdPassTest.confirm();
		waitFor(group::isFinishing);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	void add(String name, String localPort, String ip, String port) {
		// Fills the add dialog's four fields and confirms; a refused entry shows a toast instead
		// of being added.
		click(R.id.dstadd);
		AlertDialog d = ConnectTest.dialog();
		((EditText) d.findViewById(R.id.servername)).setText(name);
		((EditText) d.findViewById(R.id.localport)).setText(localPort);
		((EditText) d.findViewById(R.id.serverip)).setText(ip);
		((EditText) d.findViewById(R.id.serverport)).setText(port);
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void addModifyAndDeleteAreSavedAndRefusedWhereTheRulesSay() throws Exception {
		login("web|127.0.0.1|255.255.255.255|80:80");
		add("db", "13000", "127.0.0.1", "5432");
		add("db2(5433)", "13001", "127.0.0.1", "5433");
		// Local port 13000 already belongs to db, so this add is refused and the list keeps three
		// entries. The titles show db saved as db(5432) and db2(5433) kept as typed.
		add("dup", "13000", "127.0.0.1", "1");
		assertTrue(ShadowToast.getTextOfLatestToast().contains("이미 로컬 포트(13000)"));
		assertEquals(3, csa.arItem.size());
		assertEquals("db(5432)", csa.arItem.get(1).getTitle());
		assertEquals("db2(5433)", csa.arItem.get(2).getTitle());

		select(2);
		// Modify opens its dialog filled from the selected entry; changing the server port to 6000
		// appends (6000) to the title.
		click(R.id.dstmod);
		AlertDialog d = ConnectTest.dialog();
		assertEquals("13001", ((EditText) d.findViewById(R.id.localport)).getText().toString());
		((EditText) d.findViewById(R.id.serverport)).setText("6000");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("db2(5433)(6000)", csa.arItem.get(2).getTitle());

		select(1);
		click(R.id.dstdel);
		assertEquals("삭제", shadowOf(ConnectTest.dialog()).getTitle().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, csa.arItem.size());

		select(0);
		// While the web entry runs, modify and delete are refused with toasts; stop then ends it.
		run(DialogInterface.BUTTON_NEGATIVE);
		click(R.id.dstmod);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("수정해 주시길"));
		click(R.id.dstdel);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("삭제해 주시길"));
		click(R.id.stopBtn);

		// A second login with the same server file shows the list as saved: the web entry on 10001
		// and db2 with its new server port, without the deleted db.
		group = LoginIdPassTest.login("servers", new File("target/servers-proxy-test.txt").getAbsolutePath());
		List<String> ports = new ArrayList<>();
		for (DstInfoBean dib : connected(group).arItem) {
			ports.add(dib.getLocalPort() + ":" + dib.getServerPort());
		}
		assertEquals(List.of("10001:80", "13001:6000"), ports);
	}

	@Test
	public void deleteStopAndRunWithNoEntryDoNothing() throws Exception {
		// A /16 network entry gives no list item, so the three buttons find nothing selected and
		// no proxy starts.
		login("lan|10.10.0.0|255.255.0.0|80:80");
		click(R.id.dstdel);
		click(R.id.stopBtn);
		click(R.id.runBtn);
		assertTrue(csa.arItem.isEmpty());
		assertTrue(csa.hm.isEmpty());
	}

	@Test
	public void runRelaysThroughTheGatewayOffersTheAppsAndStopEndsTheListener() throws Exception {
		// The single policy entry points at the echo server, so it gets local port 10001.
		int echo = echoServer();
		installApp("com.example.notes", "Notes");
		login("echo|127.0.0.1|255.255.255.255|" + echo + ":" + echo);
		select(0);
		run(DialogInterface.BUTTON_POSITIVE);
		assertTrue(csa.arItem.get(0).isRun());
		// The relay through the gateway is up once text sent to 10001 comes back unchanged; a
		// failed connection counts as not yet.
		waitFor(() -> {
			try {
				return echo(10001, "hello gateway").equals("hello gateway");
			} catch (Exception e) {
				return false;
			}
		});

		// The positive answer left a dialog listing the launchable apps by label. Picking Notes
		// must start that package.
		ListView apps = (ListView) ConnectTest.dialog().findViewById(R.id.list);
		int notes = -1;
		for (int i = 0; i < apps.getAdapter().getCount(); i++) {
			if (apps.getAdapter().getItem(i).equals("Notes")) {
				notes = i;
			}
		}
		shadowOf(apps).performItemClick(notes);
		assertEquals("com.example.notes", shadow(csa).getNextStartedActivity().getComponent().getPackageName());

		click(R.id.stopBtn);
		assertFalse(csa.arItem.get(0).isRun());
		// Stop clears the running flag at once, but the listener on 10001 closes on its own
		// thread, so its end is polled.
		waitFor(() -> !GatewayHost.listening("127.0.0.1", 10001));
	}

	@Test
	public void runRefusesTheSamePortTwiceAThirdEntryAndATakenPort() throws Exception {
		login("a|127.0.0.1|255.255.255.255|1:1|2:2|3:3");
		// Binds 10003, the first entry's local port: three entries get 10003, 10002 and 10001 in
		// list order. Running that entry is refused with a toast, and the entry ends not running.
		try (ServerSocket taken = new ServerSocket(10003, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			select(0);
			click(R.id.runBtn);
			answer(DialogInterface.BUTTON_NEGATIVE);
			waitFor(() -> !csa.arItem.get(0).isRun());
			assertTrue(ShadowToast.getTextOfLatestToast().contains("시스템에서 사용 중인 포트"));
		}
		select(1);
		// Running the same entry twice gives the already-running toast. With the second and third
		// entries running, the first is refused by the limit of two proxies.
		run(DialogInterface.BUTTON_NEGATIVE);
		run(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("실행 중 입니다"));
		select(2);
		run(DialogInterface.BUTTON_NEGATIVE);
		select(0);
		click(R.id.runBtn);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("2개의 Proxy 데몬"));
		assertFalse(csa.arItem.get(0).isRun());
	}

	@Test
	public void webRunSetsTheProxyAndOpensTheBrowserAndFtpRunStartsTheFtpApp() throws Exception {
		installApp("com.example.ftp", "AndFTP");
		login("web|127.0.0.1|255.255.255.255|8080:8080", "files|127.0.0.1|255.255.255.255|21:21");
		select(0);
		run(DialogInterface.BUTTON_POSITIVE);
		// With two entries the web one gets 10002. Running it sets the system http_proxy to that
		// port and opens the browser on localhost; stop sets the setting back to the empty string.
		assertEquals("127.0.0.1:10002", Settings.System.getString(csa.getContentResolver(), "http_proxy"));
		assertEquals("http://localhost:10002", shadow(csa).getNextStartedActivity().getDataString());
		select(1);
		run(DialogInterface.BUTTON_POSITIVE);
		// Running the FTP entry with the positive answer starts the installed FTP app's package.
		assertEquals("com.example.ftp", shadow(csa).getNextStartedActivity().getPackage());
		click(R.id.stopBtn);
		assertEquals("", Settings.System.getString(csa.getContentResolver(), "http_proxy"));
	}
	static final String FTP_HOST = "10.200.0.2";

	/** The FTP test host: a network namespace of this test's own, with an FTP server at FTP_HOST:21. */
	static Process ftpHost() throws Exception {
		// A served root with one known file, which the test reads back over the relayed data
		// connection.
		File root = new File("target/ftproot");
		root.mkdirs();
		Files.write(new File(root, "hello.txt").toPath(), "hello over ftp\n".getBytes());
		String setup = "ip netns list | grep -q melvotro-ftp || { ip netns add melvotro-ftp"
				+ " && ip link add mvftp0 type veth peer name mvftp1 && ip link set mvftp1 netns melvotro-ftp"
				+ " && ip addr add 10.200.0.1/24 dev mvftp0 && ip link set mvftp0 up"
				+ " && ip netns exec melvotro-ftp ip addr add " + FTP_HOST + "/24 dev mvftp1"
				+ " && ip netns exec melvotro-ftp ip link set mvftp1 up && ip netns exec melvotro-ftp ip link set lo up; }";
		assertEquals(0, new ProcessBuilder("bash", "-c", setup).inheritIO().start().waitFor());
		// The Python server runs inside the namespace with its output in target/ftp-host.log; the
		// caller destroys the returned process.
		Process server = new ProcessBuilder("ip", "netns", "exec", "melvotro-ftp", "/usr/bin/python3",
				"target/test-classes/ftp_host.py", FTP_HOST, "21", root.getAbsolutePath()).redirectErrorStream(true)
				.redirectOutput(new File("target/ftp-host.log")).start();
		waitFor(() -> GatewayHost.listening(FTP_HOST, 21));
		return server;
	}

	static String command(PrintWriter out, BufferedReader in, String command) throws Exception {
		// FTP commands end in CRLF; only the first line of the reply is read.
		out.print(command + "\r\n");
		out.flush();
		return in.readLine();
	}

	@Test
	public void ftpPassiveModeIsRewrittenAndItsDataRelayed() throws Exception {
		Process server = ftpHost();
		try {
			login("ftp|" + FTP_HOST + "|255.255.255.255|21:21");
			select(0);
			// Declines the app question, so the test speaks FTP itself to the proxy on 10001.
			run(DialogInterface.BUTTON_NEGATIVE);
			Socket control = LoginIdPassTest.connectWhenListening(10001);
			control.setSoTimeout(15000);
			BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream()));
			PrintWriter out = new PrintWriter(control.getOutputStream());
			assertTrue(in.readLine().startsWith("220"));
			assertTrue(command(out, in, "USER anonymous").startsWith("331"));
			assertTrue(command(out, in, "PASS guest").startsWith("230"));
			String pasv = command(out, in, "PASV");
			assertTrue(pasv, pasv.startsWith("227 Entering Passive Mode (127,0,0,1,"));
			String[] p = pasv.substring(pasv.indexOf('(') + 1, pasv.indexOf(')')).split(",");
			// The last two numbers give the port as high*256+low: for example (127,0,0,1,39,16)
			// gives 39*256+16 = 10000.
			int passive = Integer.parseInt(p[4]) * 256 + Integer.parseInt(p[5]);
			Socket data = new Socket("127.0.0.1", passive);
			data.setSoTimeout(15000);
			assertTrue(command(out, in, "RETR hello.txt").startsWith("150"));
			assertEquals("hello over ftp", new BufferedReader(new InputStreamReader(data.getInputStream())).readLine());
			assertTrue(in.readLine().startsWith("226"));
			// the transfer's end lets the passive port go (tried by binding it: a connection would be a next client)
			waitFor(() -> {
				try (ServerSocket free = new ServerSocket(passive)) {
					return true;
				} catch (Exception e) {
					return false;
				}
			});
			control.close();
		} finally {
			// Destroys the FTP server whatever the outcome; the namespace stays for the next run.
			server.destroy();
		}
	}
}
