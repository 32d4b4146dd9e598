/*
 * Stand-in for the Corona host's CoronaRuntime (the Corona runtime is not served by any registry).
 * It owns the Lua state and gives Lua the host's plug-in require: "require 'a.b'" finds the class
 * a.b.LuaLoader, makes it once, then calls it with the module name as argument 1. A plug-in that
 * wants the runtime's events adds itself with CoronaEnvironment.addRuntimeListener. Other modules
 * go to Lua's own require.
 */
package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

/**
 * A Corona runtime: one Lua state running an app's scripts.
 */
public class CoronaRuntime {
	private final LuaState fLuaState = new LuaState();

	CoronaRuntime() {
		final LuaState L = fLuaState;
		L.getGlobal("require");
		final int luaRequire = L.ref(LuaState.REGISTRYINDEX);
		L.pushJavaFunction(new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				String name = L.checkString(1);
				L.getGlobal("package");
				L.getField(-1, "loaded");
				L.getField(-1, name);
				if (!L.isNil(-1)) {
					return 1;
				}
				L.pop(1);
				JavaFunction loader;
				try {
					loader = (JavaFunction) Class.forName(name + ".LuaLoader").getDeclaredConstructor().newInstance();
				} catch (ClassNotFoundException e) {
					L.rawGet(LuaState.REGISTRYINDEX, luaRequire);
					L.pushString(name);
					L.call(1, 1);
					return 1;
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Could not load plug-in " + name, e.getCause());
				}
				L.pushJavaFunction(loader);
				L.pushString(name);
				L.call(1, 1);
				L.pushValue(-1);
				L.setField(-3, name);
				return 1;
			}
		});
		L.setGlobal("require");
	}

	/** @return the runtime's Lua state */
	public LuaState getLuaState() {
		return fLuaState;
	}
}
