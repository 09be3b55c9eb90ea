/*
 * Tests the ID/password login on Robolectric from the login screen to the connected screen, and
 * offers its steps as static helpers that ProxyTest and PublicCallsTest reuse. A login starts from
 * ConnectTest.connect and takes the screen the group opened for a result. It fills and submits
 * that screen, hands the screen's result back to the group, then polls until the group embeds the
 * connected screen. waitFor is the shared way to wait on work from other threads: it keeps idling
 * the main looper so that posted messages get handled. The tests also check the alive service's
 * start intent and its UDP reply, the saved ID and password, the wrong-password dialog and the
 * confirm-then-exit paths.
 */
package com.melvotro.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.melvotro.R;
import com.melvotro.util.MelvotroUtil;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** ID/password login to the connected screen, and disconnect. */
@RunWith(RobolectricTestRunner.class)
public class LoginIdPassTest {
	/** The activity shadow, also for an ActivityGroup (whose host shadow is an activity shadow). */
	static ShadowActivity shadow(Activity activity) {
		return shadowOf(activity);
	}

	/**
	 * Polls for about 20 seconds at most, 400 rounds of 50 ms. Each round idles the main looper
	 * before sleeping so that work posted from background threads gets run. The last idle and
	 * check turn a timeout into an assertion failure rather than a silent return.
	 */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	/** A connection to a local port, once something listens there. */
	public static Socket connectWhenListening(int port) throws InterruptedException {
		// Tries 50 times, 100 ms apart, so a listener starting on another thread has about five
		// seconds to bind.
		for (int i = 0; i < 50; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("nothing listens on " + port);
	}

	/** Hands the finished screen's result to the activity that started it, as the device does. */
	static void deliver(Activity from, IntentForResult request, Activity screen) {
		shadowOf(from).receiveResult(request.intent, shadow(screen).getResultCode(), shadow(screen).getResultIntent());
	}

	/**
	 * Sets both text fields and both keep boxes on every call, so a second fill on the same screen
	 * replaces all four values.
	 */
	static void fill(Activity screen, String userId, boolean keepId, String password, boolean keepPassword) {
		((EditText) screen.findViewById(R.id.userid)).setText(userId);
		((CheckBox) screen.findViewById(R.id.userid_check)).setChecked(keepId);
		((EditText) screen.findViewById(R.id.userpass)).setText(password);
		((CheckBox) screen.findViewById(R.id.userpass_check)).setChecked(keepPassword);
	}

	static ConnSuccessActivity connected(MelvotroConnActivity group) {
		// Null until the group has embedded the connected screen under this id, which is why
		// callers poll it with waitFor.
		return (ConnSuccessActivity) group.getLocalActivityManager().getActivity("ConnSuccessActivity");
	}

	/** Connect, then log in as user1 on the ID/password screen, up to the connected screen. */
	public static MelvotroConnActivity login(String... gatewaySettings) throws Exception {
		return loginWith("pass1", gatewaySettings);
	}

	static MelvotroConnActivity loginWith(String password, String... gatewaySettings) throws Exception {
		MelvotroConnActivity group = ConnectTest.connect(gatewaySettings);
		// The group opened the login screen for a result; building the screen from that request's
		// intent lets deliver route the result back to the group.
		IntentForResult request = shadow(group).getNextStartedActivityForResult();
		LoginIdPassActivity screen = Robolectric.buildActivity(LoginIdPassActivity.class, request.intent).setup().get();
		fill(screen, "user1", false, password, false);
		screen.findViewById(R.id.connect).performClick();
		// The click only sets the screen's result; Robolectric does not pass it to the group, so
		// deliver does that before the wait for the connected screen.
		deliver(group, request, screen);
		waitFor(() -> connected(group) != null);
		return group;
	}

	/** What the app prints to the console while this runs. */
	static String printed(ThrowingRunnable run) {
		// Keeps the real stream so that the finally block restores it even when the run throws;
		// the capturing stream flushes on each println.
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			run.run();
		} catch (Throwable e) {
			// Any throwable, checked ones included, is rethrown as an AssertionError, so callers
			// need no throws clause.
			throw new AssertionError(e);
		} finally {
			System.setOut(console);
		}
		return out.toString();
	}

	static String alive(String token) throws Exception {
		// Sends one alive datagram to port 8000 and blocks on receive with no timeout, keeping at
		// most 1024 bytes of the answer.
		try (DatagramSocket udp = new DatagramSocket()) {
			byte[] data = ("alive|user1|" + token).getBytes();
			udp.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 8000));
			DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
			udp.receive(answer);
			return new String(answer.getData(), 0, answer.getLength());
		}
	}

	@Test
	public void loginReachesTheConnectedScreenWithThePolicyAndStartsTheAliveService() throws Exception {
		MelvotroConnActivity group = login();
		ConnSuccessActivity csa = connected(group);
		assertSame(csa, group.getLocalActivityManager().getCurrentActivity());
		TableLayout table = (TableLayout) csa.findViewById(R.id.dsttablelayout);
		assertEquals(3, table.getChildCount());
		assertEquals("10.10.0.0", ((TextView) ((TableRow) table.getChildAt(2)).getChildAt(0)).getText().toString());

		// The alive service must have been started with the login's token, user, host and port,
		// and the gateway must answer that token with a reply starting with 0|.
		Intent alive = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(".service.Alive", alive.getAction());
		assertEquals(group.getImsisid(), alive.getStringExtra("token"));
		assertEquals("user1", alive.getStringExtra("userid"));
		assertEquals(8000, alive.getIntExtra("port", 0));
		assertEquals("127.0.0.1", alive.getStringExtra("host"));
		assertTrue(alive(group.getImsisid()).startsWith("0|"));
	}

	@Test
	public void checkedIdAndPasswordAreFilledInNextTimeAndPasswordAloneIsRefused() {
		LoginIdPassActivity screen = Robolectric.buildActivity(LoginIdPassActivity.class).setup().get();
		// Keeping the password without keeping the ID is refused with a toast, and the screen
		// stays open.
		fill(screen, "user1", false, "pass1", true);
		screen.findViewById(R.id.connect).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("ID 저장"));
		assertFalse(screen.isFinishing());

		fill(screen, "user1", true, "pass1", true);
		// The second submit and a read of the properties run under printed, and the captured
		// console must not contain that string.
		String console = printed(() -> {
			screen.findViewById(R.id.connect).performClick();
			MelvotroUtil.readMelvotroProperties();
		});
		assertFalse(console, console.contains("cGFzczE="));
		assertEquals(Activity.RESULT_OK, shadow(screen).getResultCode());
		assertEquals("pass1", shadow(screen).getResultIntent().getStringExtra("userpass"));

		// A fresh screen must show the saved ID and password in its fields and the password box
		// checked.
		LoginIdPassActivity next = Robolectric.buildActivity(LoginIdPassActivity.class).setup().get();
		assertEquals("user1", ((EditText) next.findViewById(R.id.userid)).getText().toString());
		assertEquals("pass1", ((EditText) next.findViewById(R.id.userpass)).getText().toString());
		assertTrue(((CheckBox) next.findViewById(R.id.userpass_check)).isChecked());
	}

	@Test
	public void aPasswordWithTheFormsOwnCharactersLogsIn() throws Exception {
		File accounts = new File("target/accounts-form.properties");
		// The account file gives user1 a password containing &, = and +, which form encoding uses
		// as separators; loginWith fails unless the connected screen appears.
		Files.write(accounts.toPath(), "user1=a&b=c+d\n".getBytes());
		loginWith("a&b=c+d", "accounts", accounts.getAbsolutePath());
	}

	@Test
	public void wrongPasswordShowsTheErrorDialog() throws Exception {
		MelvotroConnActivity group = ConnectTest.connect();
		IntentForResult request = shadow(group).getNextStartedActivityForResult();
		LoginIdPassActivity screen = Robolectric.buildActivity(LoginIdPassActivity.class, request.intent).setup().get();
		fill(screen, "user1", false, "wrong", false);
		screen.findViewById(R.id.connect).performClick();
		deliver(group, request, screen);
		// Waits for a dialog whose message carries error=102, then checks that the connected
		// screen never appeared.
		waitFor(() -> ConnectTest.dialog() != null && ConnectTest.dialogMessage().contains("error=102"));
		assertNull(connected(group));
	}

	/**
	 * Checks the open dialog's title, then presses its positive button; the disconnect and back
	 * tests both end through it.
	 */
	static void confirm() {
		AlertDialog dialog = ConnectTest.dialog();
		assertEquals("종료", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void disconnectAsksThenLogsOutAndEndsTheApp() throws Exception {
		MelvotroConnActivity group = login();
		String token = group.getImsisid();
		connected(group).findViewById(R.id.disconnect).performClick();
		confirm();
		// After the confirmation the group finishes, and the gateway then answers the old token
		// with the not-exist reply, so the logout reached it.
		waitFor(group::isFinishing);
		assertTrue(alive(token).equals("-1|" + token + " is not exist"));
	}

	@Test
	public void backOnTheConnectedScreenAsksFirst() throws Exception {
		MelvotroConnActivity group = login();
		// Back alone does not finish the group; only the confirmed dialog does.
		group.onBackPressed();
		assertFalse(group.isFinishing());
		confirm();
		waitFor(group::isFinishing);
	}
}
