/*
 * Stand-in for the Corona host's CoronaRuntimeTask (the Corona runtime is not served by any
 * registry): work to run on the runtime's thread.
 */
package com.ansca.corona;

/**
 * A task that runs on the Corona runtime's thread, where its Lua state may be used.
 */
public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
