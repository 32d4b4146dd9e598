/*
 * Stand-in for the Corona host's CoronaLua (the Corona runtime is not served by any registry):
 * listener references and event dispatch as Corona defines them. A function listener is called
 * with the event; a table listener has its field named after the event called with (table, event).
 */
package com.ansca.corona;

import com.naef.jnlua.LuaState;

/**
 * Helpers for Lua listeners and events.
 */
public final class CoronaLua {
	/** The reference that stands for no value. */
	public static final int REFNIL = -1;

	private CoronaLua() {
	}

	/**
	 * @return whether the value at the index is a function, or a table with a function field named
	 *         after the event
	 */
	public static boolean isListener(LuaState L, int index, String eventName) {
		if (L.isFunction(index)) {
			return true;
		}
		if (!L.isTable(index)) {
			return false;
		}
		L.getField(index, eventName);
		boolean isListener = L.isFunction(-1);
		L.pop(1);
		return isListener;
	}

	/** @return a registry reference to the value at the index */
	public static int newRef(LuaState L, int index) {
		L.pushValue(index);
		return L.ref(LuaState.REGISTRYINDEX);
	}

	/** Releases a registry reference; REFNIL is ignored. */
	public static void deleteRef(LuaState L, int ref) {
		if (ref != REFNIL) {
			L.unref(LuaState.REGISTRYINDEX, ref);
		}
	}

	/** Pushes a new event table whose name field is the given name. */
	public static void newEvent(LuaState L, String eventName) {
		L.newTable(0, 1);
		L.pushString(eventName);
		L.setField(-2, "name");
	}

	/**
	 * Pops the event on top of the stack and calls the listener referenced by ref with it, leaving
	 * nresults results.
	 */
	public static void dispatchEvent(LuaState L, int ref, int nresults) {
		L.rawGet(LuaState.REGISTRYINDEX, ref);
		if (L.isTable(-1)) {
			L.getField(-2, "name");
			L.getField(-2, L.toString(-1));
			L.remove(-2);
			L.pushValue(-2);
			L.pushValue(-4);
			L.call(2, nresults);
			L.remove(-1 - nresults);
		} else {
			L.pushValue(-2);
			L.call(1, nresults);
		}
		L.remove(-1 - nresults);
	}
}
