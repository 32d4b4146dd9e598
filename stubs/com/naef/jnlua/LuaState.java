/*
 * Stand-in for JNLua's LuaState (JNLua is not served by any registry), written over LuaJ. It keeps
 * JNLua's meaning: a value stack per call frame (the arguments of a Java function at indexes 1..n,
 * negative indexes counting from the top), a registry table at REGISTRYINDEX, and Lua errors raised
 * as LuaJ errors. Only the members that the project and the Corona stand-in call are here.
 */
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A Lua state: the global environment, the registry and the value stack of the current call frame.
 */
public class LuaState {
	/** Pseudo-index of the registry table. */
	public static final int REGISTRYINDEX = -10000;

	private final Globals fGlobals = JsePlatform.standardGlobals();
	private final LuaTable fRegistry = new LuaTable();
	private int fNextRef = 1;
	private List<LuaValue> fStack = new ArrayList<LuaValue>();

	private int absIndex(int index) {
		return index > 0 || index == REGISTRYINDEX ? index : fStack.size() + index + 1;
	}

	private LuaValue get(int index) {
		if (index == REGISTRYINDEX) {
			return fRegistry;
		}
		int i = absIndex(index);
		return i >= 1 && i <= fStack.size() ? fStack.get(i - 1) : LuaValue.NONE;
	}

	private void push(LuaValue value) {
		fStack.add(value);
	}

	private LuaValue popValue() {
		return fStack.remove(fStack.size() - 1);
	}

	private LuaError argError(int index, String expected) {
		return new LuaError("bad argument #" + index + " (" + expected + " expected, got "
				+ get(index).typename() + ")");
	}

	/** Wraps a Java function as a Lua function that runs it in a call frame of its own. */
	private LuaValue wrap(final JavaFunction function) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				List<LuaValue> caller = fStack;
				fStack = new ArrayList<LuaValue>();
				for (int i = 1; i <= args.narg(); i++) {
					fStack.add(args.arg(i));
				}
				try {
					int n = function.invoke(LuaState.this);
					LuaValue[] results = new LuaValue[n];
					for (int i = 0; i < n; i++) {
						results[i] = fStack.get(fStack.size() - n + i);
					}
					return LuaValue.varargsOf(results);
				} catch (LuaError e) {
					throw e;
				} catch (RuntimeException e) {
					throw new LuaError(e);
				} finally {
					fStack = caller;
				}
			}
		};
	}

	/** @return the number of values in the current frame */
	public int getTop() {
		return fStack.size();
	}

	/** @return whether the index is past the top of the stack */
	public boolean isNone(int index) {
		int i = absIndex(index);
		return i < 1 || i > fStack.size();
	}

	public boolean isNil(int index) {
		return get(index).isnil();
	}

	public boolean isFunction(int index) {
		return get(index).isfunction();
	}

	public boolean isTable(int index) {
		return get(index).istable();
	}

	/** @return the value as a string for a string or number, else null */
	public String toString(int index) {
		LuaValue value = get(index);
		return value.isstring() ? value.tojstring() : null;
	}

	/** @return the string or number argument as a string; raises a Lua error for any other */
	public String checkString(int index) {
		if (!get(index).isstring()) {
			throw argError(index, "string");
		}
		return get(index).tojstring();
	}

	/** @return the default for a missing or nil argument, else as {@link #checkString(int)} */
	public String checkString(int index, String defaultValue) {
		return get(index).isnil() ? defaultValue : checkString(index);
	}

	/** @return the boolean argument; raises a Lua error for any other */
	public boolean checkBoolean(int index) {
		if (!get(index).isboolean()) {
			throw argError(index, "boolean");
		}
		return get(index).toboolean();
	}

	public void pushBoolean(boolean b) {
		push(LuaValue.valueOf(b));
	}

	public void pushInteger(int n) {
		push(LuaValue.valueOf(n));
	}

	public void pushNumber(double n) {
		push(LuaValue.valueOf(n));
	}

	public void pushString(String s) {
		push(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
	}

	public void pushValue(int index) {
		push(get(index));
	}

	public void pushJavaFunction(JavaFunction function) {
		push(wrap(function));
	}

	public void pop(int n) {
		for (int i = 0; i < n; i++) {
			popValue();
		}
	}

	public void remove(int index) {
		fStack.remove(absIndex(index) - 1);
	}

	public void newTable(int arrayCount, int recordCount) {
		push(new LuaTable(arrayCount, recordCount));
	}

	/** Pushes t[key] of the table at the index. */
	public void getField(int index, String key) {
		push(get(index).get(key));
	}

	/** Sets t[key] of the table at the index to the value on top, and pops that value. */
	public void setField(int index, String key) {
		LuaValue table = get(index);
		table.set(key, popValue());
	}

	/** Pushes t[key] of the table at the index, without metamethods. */
	public void rawGet(int index, int key) {
		push(get(index).rawget(key));
	}

	public void getGlobal(String name) {
		push(fGlobals.get(name));
	}

	/** Sets the global to the value on top, and pops that value. */
	public void setGlobal(String name) {
		fGlobals.set(name, popValue());
	}

	/**
	 * Pops the value on top and stores it in the table at the index under a new integer key.
	 *
	 * @return the key
	 */
	public int ref(int index) {
		// Unlike luaL_ref, a nil value gets a fresh key here instead of LUA_REFNIL, and keys come
		// from one counter shared by all tables and are never reused after unref.
		LuaValue table = get(index);
		int ref = fNextRef++;
		table.rawset(ref, popValue());
		return ref;
	}

	public void unref(int index, int ref) {
		get(index).rawset(ref, LuaValue.NIL);
	}

	/**
	 * Calls the function below the nargs arguments on top, popping both; pushes nresults results
	 * (all of them when nresults is negative).
	 */
	public void call(int nargs, int nresults) {
		LuaValue[] args = new LuaValue[nargs];
		for (int i = nargs - 1; i >= 0; i--) {
			args[i] = popValue();
		}
		LuaValue function = popValue();
		Varargs results = function.invoke(LuaValue.varargsOf(args));
		int count = nresults < 0 ? results.narg() : nresults;
		for (int i = 1; i <= count; i++) {
			push(results.arg(i));
		}
	}

	/** Compiles a chunk and pushes it as a function. */
	public void load(InputStream in, String chunkName) throws IOException {
		// The "t" mode loads text chunks only, while Lua's own load also takes precompiled binary
		// chunks.
		push(fGlobals.load(in, chunkName, "t", fGlobals));
	}

	public void load(String chunk, String chunkName) {
		push(fGlobals.load(chunk, chunkName));
	}

	/**
	 * Registers the functions in the (dotted) global table of the module name, made where missing,
	 * and pushes that table.
	 */
	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaValue table = fGlobals;
		for (String part : moduleName.split("\\.")) {
			LuaValue next = table.get(part);
			if (!next.istable()) {
				next = new LuaTable();
				table.set(part, next);
			}
			table = next;
		}
		// Unlike luaL_register, the table is never stored in package.loaded, so require cannot
		// find the module.
		for (NamedJavaFunction function : functions) {
			table.set(function.getName(), wrap(function));
		}
		push(table);
	}
}
