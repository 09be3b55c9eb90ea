/*
 * Checks the host screen embedded in the launcher: saving the host in the app properties and
 * restoring it on the next launch, and the close button. launch builds MelvotroConnActivity
 * through setup, and hostScreen fetches its child registered as HostConnActivity; ConnectTest and
 * CertTest reuse both.
 */
package com.melvotro.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;

import com.melvotro.R;
import com.melvotro.host.GatewayHost;
import com.melvotro.util.MelvotroUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host screen inside the launcher. */
@RunWith(RobolectricTestRunner.class)
public class HostConnActivityTest {
	static HostConnActivity hostScreen(MelvotroConnActivity group) {
		return (HostConnActivity) group.getLocalActivityManager().getActivity("HostConnActivity");
	}

	static MelvotroConnActivity launch() {
		return Robolectric.buildActivity(MelvotroConnActivity.class).setup().get();
	}

	@Test
	public void saveHostKeepsTheHostForTheNextStartAndUncheckedClearsIt() throws Exception {
		GatewayHost.start();
		MelvotroConnActivity group = launch();
		HostConnActivity host = hostScreen(group);
		assertSame(group, host.getParent());
		// The launcher's title carries the app version.
		assertEquals("MelvoTro(V1.0.1)", group.getTitle().toString());

		((EditText) host.findViewById(R.id.hostedit)).setText("127.0.0.1");
		((CheckBox) host.findViewById(R.id.savehost)).setChecked(true);
		host.findViewById(R.id.connect).performClick();
		assertEquals("127.0.0.1", group.host);
		// With savehost checked, the host goes both to the launcher's host field and to the host
		// property.
		assertEquals("127.0.0.1", MelvotroUtil.readMelvotroProperties().getProperty("host"));

		// A fresh launch reads the saved host back and shows savehost checked.
		HostConnActivity next = hostScreen(launch());
		assertEquals("127.0.0.1", ((EditText) next.findViewById(R.id.hostedit)).getText().toString());
		assertTrue(((CheckBox) next.findViewById(R.id.savehost)).isChecked());

		((CheckBox) next.findViewById(R.id.savehost)).setChecked(false);
		next.findViewById(R.id.connect).performClick();
		// Unchecking stores an empty string rather than removing the property, and the next launch
		// shows an empty field.
		assertEquals("", MelvotroUtil.readMelvotroProperties().getProperty("host"));
		assertEquals("", ((EditText) hostScreen(launch()).findViewById(R.id.hostedit)).getText().toString());
	}

	@Test
	public void closeCancelsTheNotificationAndEndsTheApp() {
		MelvotroConnActivity group = launch();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification is posted first so that close can be seen cancelling it: after the click
		// the launcher is finishing and no notification remains.
		nm.notify(1, new android.app.Notification());
		hostScreen(group).findViewById(R.id.close).performClick();
		assertTrue(group.isFinishing());
		assertEquals(0, shadowOf(nm).size());
	}
}
