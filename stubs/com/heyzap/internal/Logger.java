/*
 * Stand-in for the Heyzap SDK's Logger (the Heyzap SDK is not served by any registry).
 */
package com.heyzap.internal;

import android.util.Log;

/**
 * The SDK's log.
 */
public final class Logger {
	private static final String TAG = "Heyzap";

	private Logger() {
	}

	public static void log(String message) {
		Log.d(TAG, message);
	}
}
