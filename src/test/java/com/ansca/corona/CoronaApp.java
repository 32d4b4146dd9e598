package com.ansca.corona;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.naef.jnlua.LuaState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Test helper: runs a main.lua in a CoronaActivity, as the Corona host does, and runs more Lua in it.
 */
public class CoronaApp {
	public final ActivityController<CoronaActivity> controller;
	public final LuaState L;

	/** Starts a CoronaActivity on the script, with or without a connected network. */
	public CoronaApp(File folder, String script, boolean connected) throws IOException {
		// The network state is set before the activity is built, so the runtime sees it from its
		// first lifecycle call.
		setConnected(connected);
		File main = new File(folder, "main.lua");
		Files.write(main.toPath(), script.getBytes(StandardCharsets.UTF_8));
		controller = Robolectric.buildActivity(CoronaActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(main))).setup();
		// This is the runtime's own Lua state, so chunks run through it share globals with
		// main.lua.
		L = controller.get().getRuntime().getLuaState();
	}

	/** Sets whether the active network is connected. */
	public static void setConnected(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED) : null);
	}

	/** Runs the Lua chunk, then lets posted events arrive. */
	public void run(String chunk) {
		L.load(chunk, "test");
		L.call(0, 0);
		idle();
	}

	/** @return the Lua expression's value as a string, after posted events have arrived */
	public String eval(String expression) {
		// Idling first delivers events posted since the last run, so the expression sees their
		// effects.
		idle();
		// Wrapping in tostring turns nil, numbers and tables into text (nil reads as "nil"), so
		// toString(-1) always finds a string.
		L.load("return tostring(" + expression + ")", "test");
		L.call(0, 1);
		String value = L.toString(-1);
		// Popping the result leaves the Lua stack as it was found.
		L.pop(1);
		return value;
	}

	/**
	 * This runs only tasks already posted to the main looper. Tasks that other threads post later
	 * wait for the next call.
	 */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
