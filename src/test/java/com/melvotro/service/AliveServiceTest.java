/*
 * Logs in through LoginIdPassTest, then builds the Alive service from the start intent that login
 * queued on the shadow application, so the service runs with the intent the app really sent.
 * Progress is read from the log file, whose lines each hold one Base64-encoded message, and from
 * the latest toast and the record of stopped services. One test drops the user's sessions through
 * a proxy logout and expects the service thread to end, a toast and a stop. The other destroys the
 * service and expects its thread to end with no toast.
 */
package com.melvotro.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import com.melvotro.activity.LoginIdPassTest;
import com.melvotro.activity.MelvotroConnActivity;
import com.melvotro.conn.ConnectProxy;
import com.melvotro.conn.MelvotroSSLSocket;
import com.melvotro.util.MelvotroLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

/** The Alive service, run from the intent the app started, as the device would run it. */
@RunWith(RobolectricTestRunner.class)
public class AliveServiceTest {
	/**
	 * Each line is decoded before the search, so a message is only found if it lies within one
	 * line; an unreadable file or a line that is not Base64 comes back as a RuntimeException, not
	 * as false.
	 */
	static boolean logged(String text) {
		try {
			for (String line : Files.readAllLines(MelvotroLog.getFile().toPath())) {
				if (new String(Base64.decode(line, Base64.DEFAULT)).contains(text)) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * getNextStartedService removes the intent it returns, so each login allows one service start;
	 * startCommand passes flags 0 and start id 1 to onStartCommand.
	 */
	static ServiceController<AliveService> startAliveService(MelvotroConnActivity group) {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		return Robolectric.buildService(AliveService.class, started).create().startCommand(0, 1);
	}

	@Test
	public void liveSessionIsAnsweredAndTheDroppedSessionStopsTheService() throws Exception {
		MelvotroConnActivity group = LoginIdPassTest.login();
		AliveService service = startAliveService(group).get();
		// Waits for one answered probe, so the session is known to be live before it is dropped.
		LoginIdPassTest.waitFor(() -> logged("Alive Check Receive Packet Success"));

		// The gateway's logout removes every session of user1, so the service's next probe is
		// answered as unknown.
		new ConnectProxy(new MelvotroSSLSocket(group, "127.0.0.1", 8000, "proxy").getSSLSocket()).getProxyLogout("user1");
		service.cat.interrupt(); // the minute between probes passes
		// The 10-second bound makes a thread that never ends fail the assertion instead of hanging
		// the test.
		service.cat.join(10000);
		assertFalse(service.cat.isAlive());
		LoginIdPassTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("세션이 종료"));
		// The stopped service is matched by its intent action, exactly.
		assertEquals(".service.Alive", shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getAction());
	}

	@Test
	public void stoppingTheServiceEndsItsThread() throws Exception {
		MelvotroConnActivity group = LoginIdPassTest.login();
		ServiceController<AliveService> controller = startAliveService(group);
		LoginIdPassTest.waitFor(() -> logged("Alive Check Receive Packet Success"));
		// destroy runs onDestroy, which has to end the thread by itself; the session is still
		// live, so no toast is expected.
		controller.destroy();
		controller.get().cat.join(10000);
		assertFalse(controller.get().cat.isAlive());
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
