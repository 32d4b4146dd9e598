/*
 * Stand-in for JNLua's NamedJavaFunction (JNLua is not served by any registry): a Java function
 * with the name it is registered under.
 */
package com.naef.jnlua;

/**
 * A Java function that carries the name it is registered under in Lua.
 */
public interface NamedJavaFunction extends JavaFunction {
	/**
	 * @return the name of the function in Lua
	 */
	String getName();
}
