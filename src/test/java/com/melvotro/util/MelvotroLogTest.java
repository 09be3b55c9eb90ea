/*
 * Checks the log that MelvotroLog writes. Each write appends one Base64-encoded line to the
 * current file, and LogViewActivity's TextView follows new lines through a MelvotroLogReadThread
 * that ends with the activity. The other tests run initialize over a Logs folder that already
 * holds eleven files of different ages, and write after the current file has grown by a million
 * bytes. assertMenuOpensLogView fills a RoboMenu through the activity's own menu callbacks and
 * reads the resulting intent from a shadow.
 */
package com.melvotro.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.Menu;
import android.widget.TextView;

import com.melvotro.R;
import com.melvotro.activity.LogViewActivity;
import com.melvotro.activity.LoginIdPassActivity;
import com.melvotro.activity.LoginIdPassTest;
import com.melvotro.activity.MelvotroConnActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

/** The Base64 log, its files, and the log view. */
@RunWith(RobolectricTestRunner.class)
public class MelvotroLogTest {
	@Test
	public void eachMessageIsOneBase64LineAndTheViewShowsThemAsTheyCome() throws Exception {
		MelvotroLog.initialize(RuntimeEnvironment.getApplication());
		MelvotroLog.write("첫 줄");
		List<String> lines = Files.readAllLines(MelvotroLog.getFile().toPath());
		// Only the last line is decoded, since earlier lines may already be in the file; endsWith
		// with a leading space allows for text written before the message.
		assertTrue(new String(Base64.decode(lines.get(lines.size() - 1), Base64.DEFAULT)).endsWith(" 첫 줄"));

		ActivityController<LogViewActivity> view = Robolectric.buildActivity(LogViewActivity.class).setup();
		TextView text = (TextView) view.get().findViewById(R.id.textview);
		// The reader thread fills the TextView in the background, so the test polls instead of
		// reading the text once.
		LoginIdPassTest.waitFor(() -> text.getText().toString().contains("첫 줄"));
		MelvotroLog.write("나중 줄");
		// A line written after the view opened must appear too, so the reader has to keep
		// following the file rather than read it once.
		LoginIdPassTest.waitFor(() -> text.getText().toString().contains("나중 줄"));
		// closing the view ends its reader
		view.pause().stop().destroy();
		// Polls every live thread until none is a MelvotroLogReadThread, so a reader that outlives
		// destroy keeps this wait from succeeding.
		LoginIdPassTest.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof MelvotroLogReadThread));
	}

	@Test
	public void initializeWithElevenFilesDeletesTheOldest() throws Exception {
		File logs = new File(MelvotroUtil.makeMelvotroDir("/Logs"));
		long now = System.currentTimeMillis();
		for (int i = 0; i < 11; i++) {
			File f = new File(logs, "2020010100000" + i + "_melvotro.log");
			f.createNewFile();
			// Each file is one hour older than the one before it: i = 0 is 1 hour old and i = 10
			// is 11 hours old, so the highest index is the oldest.
			f.setLastModified(now - 3600000L * (i + 1));
		}
		MelvotroLog.initialize(RuntimeEnvironment.getApplication());
		assertFalse(new File(logs, "20200101000010_melvotro.log").exists());
		assertTrue(new File(logs, "20200101000009_melvotro.log").exists());
		// The whole folder is counted, so any file that initialize itself creates is counted as
		// well.
		assertEquals(11, logs.list().length);
	}

	@Test
	public void aFullFileIsFollowedByANewOne() throws Exception {
		MelvotroLog.initialize(RuntimeEnvironment.getApplication());
		File first = MelvotroLog.getFile();
		try (FileOutputStream out = new FileOutputStream(first, true)) {
			// Appends a million zero bytes straight to the file, bypassing write, so that the next
			// write sees a full file.
			out.write(new byte[1000000]);
		}
		Thread.sleep(1100);
		MelvotroLog.write("next file");
		assertNotEquals(first, MelvotroLog.getFile());
		// The new file holds only the latest message, well under the million bytes that filled the
		// first one.
		assertTrue(MelvotroLog.getFile().length() < 1000000);
	}

	/**
	 * Builds a fresh RoboMenu and lets the activity fill it. The item with id 0 must be titled "로그
	 * 뷰", and selecting it must start LogViewActivity. The intent is taken from starter's shadow
	 * and removed from its queue, so only what that activity started is seen.
	 */
	static void assertMenuOpensLogView(Activity activity, Activity starter) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("로그 뷰", menu.findItem(0).getTitle().toString());
		activity.onOptionsItemSelected(menu.findItem(0));
		Intent started = shadowOf(starter).getNextStartedActivity();
		assertEquals(LogViewActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void logViewMenuOnTheScreensAndOnTheConnectedScreenWhileItsListIsEmpty() throws Exception {
		LoginIdPassActivity login = Robolectric.buildActivity(LoginIdPassActivity.class).setup().get();
		assertMenuOpensLogView(login, login);

		File servers = new File("target/servers-no-proxy.txt");
		// A one-line server list for the gateway's policy service to send after login.
		Files.write(servers.toPath(), "intranet|10.10.0.0|255.255.0.0|80:80\n".getBytes());
		// The absolute path matters: the gateway resolves a relative data path against the folder
		// of its settings file, not the working directory.
		MelvotroConnActivity group = LoginIdPassTest.login("servers", servers.getAbsolutePath());
		assertMenuOpensLogView(group, group);
	}
}
