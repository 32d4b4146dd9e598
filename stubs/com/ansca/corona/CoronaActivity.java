/*
 * Stand-in for the Corona host's CoronaActivity (the Corona runtime is not served by any
 * registry). On create it becomes the environment's activity, makes a runtime and runs the
 * main.lua named by its intent's data Uri, then tells the listeners it started; pause, resume and
 * destroy become suspended, resumed and exiting.
 */
package com.ansca.corona;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.naef.jnlua.LuaState;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The activity that hosts a Corona app.
 */
public class CoronaActivity extends Activity {
	private CoronaRuntime fRuntime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CoronaEnvironment.setCoronaActivity(this);
		CoronaEnvironment.clearRuntimeListeners();
		fRuntime = new CoronaRuntime();
		Uri script = getIntent().getData();
		if (script != null) {
			LuaState L = fRuntime.getLuaState();
			try (InputStream in = new FileInputStream(script.getPath())) {
				L.load(in, "main.lua");
			} catch (IOException e) {
				throw new IllegalStateException("Could not read " + script, e);
			}
			L.call(0, 0);
		}
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners()) {
			listener.onStarted(fRuntime);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners()) {
			listener.onSuspended(fRuntime);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners()) {
			listener.onResumed(fRuntime);
		}
	}

	@Override
	protected void onDestroy() {
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners()) {
			listener.onExiting(fRuntime);
		}
		CoronaEnvironment.clearRuntimeListeners();
		if (CoronaEnvironment.getCoronaActivity() == this) {
			CoronaEnvironment.setCoronaActivity(null);
		}
		super.onDestroy();
	}

	/** @return the runtime this activity runs */
	public CoronaRuntime getRuntime() {
		return fRuntime;
	}
}
