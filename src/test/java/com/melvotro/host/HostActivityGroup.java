package com.melvotro.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/**
 * Host side: an ActivityGroup is an activity too, so its shadow takes HostActivity's getParent(), and its
 * getCurrentActivity() is the real one, the screen its LocalActivityManager shows, as on a device.
 */
@Implements(ActivityGroup.class)
public class HostActivityGroup extends HostActivity {
}
