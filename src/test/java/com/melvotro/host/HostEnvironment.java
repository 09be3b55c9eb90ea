package com.melvotro.host;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/** Host side: the device's SD card is mounted, where Robolectric reports it removed; a test may take it out. */
@Implements(Environment.class)
public class HostEnvironment extends ShadowEnvironment {
	public static String state = Environment.MEDIA_MOUNTED;

	@Implementation
	protected static String getExternalStorageState() {
		return state;
	}
}
