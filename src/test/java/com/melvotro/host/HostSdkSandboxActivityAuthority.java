package com.melvotro.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host side: LocalActivityManager embeds an activity through ActivityThread.performLaunchActivity, which asks
 * whether the intent is an SDK sandbox activity. On a device it is not; here the question needs a system
 * context that Robolectric lacks, so the answer is given directly.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class HostSdkSandboxActivityAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
