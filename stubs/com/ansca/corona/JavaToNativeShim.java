/*
 * Stand-in for the Corona host's JavaToNativeShim (the Corona runtime is not served by any
 * registry). The native side is not here: it logs what it receives.
 */
package com.ansca.corona;

import android.util.Log;

/**
 * Hands events from Java to the runtime's native code.
 */
public final class JavaToNativeShim {
	private static final String TAG = "JavaToNativeShim";

	private JavaToNativeShim() {
	}

	/** Receives the picked video's file URI or name. */
	public static void videoPickerEvent(String selectedMediaFileName) {
		Log.i(TAG, "videoPickerEvent: " + selectedMediaFileName);
	}
}
