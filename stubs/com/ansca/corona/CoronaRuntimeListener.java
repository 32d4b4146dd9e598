/*
 * Stand-in for the Corona host's CoronaRuntimeListener (the Corona runtime is not served by any
 * registry): the life cycle calls a plug-in hears from the runtime.
 */
package com.ansca.corona;

/**
 * Receives the life cycle events of a Corona runtime.
 */
public interface CoronaRuntimeListener {
	void onLoaded(CoronaRuntime runtime);

	void onStarted(CoronaRuntime runtime);

	void onSuspended(CoronaRuntime runtime);

	void onResumed(CoronaRuntime runtime);

	void onExiting(CoronaRuntime runtime);
}
