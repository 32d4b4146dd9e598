/*
 * Stand-in for the Corona host's CoronaRuntimeTaskDispatcher (the Corona runtime is not served by
 * any registry). The stand-in runtime runs on the main looper, so tasks are posted there.
 */
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

/**
 * Sends tasks from any thread to the thread of one Corona runtime.
 */
public class CoronaRuntimeTaskDispatcher {
	private final CoronaRuntime fRuntime;
	private final Handler fHandler = new Handler(Looper.getMainLooper());

	public CoronaRuntimeTaskDispatcher(CoronaRuntime runtime) {
		fRuntime = runtime;
	}

	/**
	 * Runs the task later on the runtime's thread.
	 */
	public void send(final CoronaRuntimeTask task) {
		fHandler.post(new Runnable() {
			@Override
			public void run() {
				task.executeUsing(fRuntime);
			}
		});
	}
}
