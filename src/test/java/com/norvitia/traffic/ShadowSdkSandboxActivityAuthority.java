package com.norvitia.traffic;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part for MainActivityGroup's LocalActivityManager at SDK 35: an embedded Activity is
 * never an SDK sandbox Activity, so LocalActivityManager.startActivity can launch it.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	public static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
