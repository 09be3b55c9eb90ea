package com.melvotro.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Host side: an activity embedded in an ActivityGroup gets the group from getParent(), as on a device. */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity {
	@Implementation
	protected Activity getParent() {
		return ReflectionHelpers.getField(realActivity, "mParent");
	}
}
