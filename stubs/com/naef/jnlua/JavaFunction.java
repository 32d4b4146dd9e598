/*
 * Stand-in for JNLua's JavaFunction (JNLua is not served by any registry): a Java function that
 * Lua can call.
 */
package com.naef.jnlua;

/**
 * A function written in Java that Lua can call.
 */
public interface JavaFunction {
	/**
	 * Called when Lua calls the function. The arguments are at stack indexes 1 to getTop().
	 *
	 * @param L the Lua state the function was called from
	 * @return the number of values on top of the stack that the function returns
	 */
	int invoke(LuaState L);
}
