/*
 * Stand-in for the Heyzap ad SDK's entry point (an ad service, not served by any registry): start
 * keeps the activity and the listener that the stand-in ads report to.
 */
package com.heyzap.sdk.ads;

import android.app.Activity;

/**
 * Starts the ad SDK.
 */
public final class HeyzapAds {
	static Activity sActivity;
	static OnAdDisplayListener sListener;

	private HeyzapAds() {
	}

	public static void start(Activity activity, int flags, OnAdDisplayListener listener) {
		sActivity = activity;
		sListener = listener;
	}
}
