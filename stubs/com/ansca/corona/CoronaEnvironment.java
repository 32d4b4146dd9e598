/*
 * Stand-in for the Corona host's CoronaEnvironment (the Corona runtime is not served by any
 * registry): the current Corona activity and the runtime listeners.
 */
package com.ansca.corona;

import java.util.ArrayList;
import java.util.List;

/**
 * Global access to the running Corona activity and its runtime listeners.
 */
public final class CoronaEnvironment {
	private static CoronaActivity sActivity;
	private static final List<CoronaRuntimeListener> sListeners = new ArrayList<CoronaRuntimeListener>();

	private CoronaEnvironment() {
	}

	/** @return the running Corona activity, or null when there is none */
	public static CoronaActivity getCoronaActivity() {
		return sActivity;
	}

	static void setCoronaActivity(CoronaActivity activity) {
		sActivity = activity;
	}

	/**
	 * Adds a listener to hear the runtime's life cycle. One added while a runtime is loaded, as a
	 * plug-in is while main.lua requires it, hears that runtime's onLoaded at once.
	 */
	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		if (!sListeners.contains(listener)) {
			sListeners.add(listener);
			if (sActivity != null && sActivity.getRuntime() != null) {
				listener.onLoaded(sActivity.getRuntime());
			}
		}
	}

	static List<CoronaRuntimeListener> listeners() {
		return new ArrayList<CoronaRuntimeListener>(sListeners);
	}

	static void clearRuntimeListeners() {
		sListeners.clear();
	}
}
