/*
 * Replaces the SDK sandbox check with one that always answers false. Every intent, including those
 * LocalActivityManager sends for PlayActivity's tabs, is then handled as an ordinary activity
 * intent.
 */
package com.dorneria.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host patch for Robolectric (registered in robolectric.properties): on SDK 35 the check below asks
 * the package manager for the SDK sandbox's package, which Robolectric does not serve, so
 * LocalActivityManager could not start PlayActivity's tabs. No activity of this app is a sandbox one.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// Neither argument is read, so a null context or intent makes no difference.
		return false;
	}
}
