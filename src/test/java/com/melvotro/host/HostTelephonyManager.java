package com.melvotro.host;

import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Host side: a phone has a device id, and the app holds the phone-state permission its manifest asks for. */
@Implements(TelephonyManager.class)
public class HostTelephonyManager extends ShadowTelephonyManager {
	@Implementation
	protected String getDeviceId() {
		return "350000000000001";
	}
}
