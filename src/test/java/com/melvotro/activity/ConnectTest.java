package com.melvotro.activity;

import static org.junit.Assert.*;
import static com.melvotro.activity.LoginIdPassTest.shadow;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.melvotro.R;
import com.melvotro.host.GatewayHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Connect, the update check and the access check, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	static MelvotroConnActivity connect(String... gatewaySettings) throws Exception {
		GatewayHost.start(gatewaySettings);
		MelvotroConnActivity group = HostConnActivityTest.launch();
		HostConnActivity host = HostConnActivityTest.hostScreen(group);
		((EditText) host.findViewById(R.id.hostedit)).setText("127.0.0.1");
		host.findViewById(R.id.connect).performClick();
		// Runs the tasks posted to the main looper, so dialogs and started screens are in place
		// when connect returns.
		shadowOf(Looper.getMainLooper()).idle();
		return group;
	}

	/** The latest dialog the app showed, leaving out its wait dialogs. */
	static AlertDialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			// ProgressDialog is a subclass of AlertDialog, so it has to be excluded explicitly.
			// The list is scanned newest first, and null is returned when no other alert was
			// shown.
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
				return (AlertDialog) shown.get(i);
			}
		}
		return null;
	}

	static String dialogMessage() {
		return shadowOf(dialog()).getMessage().toString();
	}

	@Test
	public void sameVersionOpensTheLoginScreenOfEachLoginFlag() throws Exception {
		Class<?>[] screens = { LoginIdPassActivity.class, LoginCertActivity.class, LoginIdPassOrCertActivity.class,
				LoginIdPassAndCertActivity.class };
		// Each flag gets its own connect call and a new launcher.
		for (int flag = 0; flag < screens.length; flag++) {
			MelvotroConnActivity group = connect("login_flag", String.valueOf(flag));
			Intent started = shadow(group).getNextStartedActivityForResult().intent;
			assertEquals(screens[flag].getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void newerServerVersionOffersTheUpdateAndInstallsTheDownload() throws Exception {
		File download = new File(Environment.getExternalStorageDirectory(), "download");
		download.mkdirs();
		MelvotroConnActivity group = connect("m_version", "102");
		AlertDialog dialog = dialog();
		assertEquals("UPDATE", shadowOf(dialog).getTitle().toString());
		assertTrue(dialogMessage().contains("(102)"));
		// The positive button starts the download. The loop then idles the main looper and sleeps
		// 100 ms up to 100 times, about ten seconds, until the install intent appears.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Intent install = null;
		for (int i = 0; i < 100 && install == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
			install = shadow(group).getNextStartedActivity();
		}
		// The install intent must point at the saved file, whose bytes must equal the gateway's
		// stub apk.
		File apk = new File(download, "MelvoTro.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
		assertArrayEquals(Files.readAllBytes(new File("stubs/gateway/MelvoTro.apk").toPath()),
				Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void olderServerVersionAsksToReinstall() throws Exception {
		MelvotroConnActivity group = connect("m_version", "100");
		// m_version 100 gives a dialog asking the user to reinstall, and no login screen is
		// started.
		assertTrue(dialogMessage().contains("재설치"));
		assertNull(shadow(group).getNextStartedActivityForResult());
	}

	@Test
	public void missingServerVersionSaysSo() throws Exception {
		MelvotroConnActivity group = connect("m_version", "");
		// An empty version gives the message that there is no version information.
		assertTrue(dialogMessage().contains("버젼 정보가 없습니다"));
		assertNull(shadow(group).getNextStartedActivityForResult());
	}

	@Test
	public void errorOfTheUpdateCheckShowsTheErrorDialog() throws Exception {
		MelvotroConnActivity group = connect("error", "7");
		assertEquals("Error!", shadowOf(dialog()).getTitle().toString());
		assertTrue(dialogMessage().contains("error=7"));
		assertNull(shadow(group).getNextStartedActivityForResult());
	}
}
