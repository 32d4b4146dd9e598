/*
 * Stand-in for the Heyzap social SDK (a sign-in and leaderboard service, not served by any
 * registry). Scores, achievements and check-ins are kept in memory and logged; the leaderboards
 * and achievements are plain dialogs of what is kept, and a level's leaderboard has a Play button
 * that hands that level to the level-request listener.
 */
package com.heyzap.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.heyzap.internal.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Leaderboards, achievements and check-ins.
 */
public final class HeyzapLib {
	/**
	 * Hears a request to play a level, made from its leaderboard.
	 */
	public interface LevelRequestListener {
		void onLevelRequested(String levelId);
	}

	private static final Map<String, List<String>> sScores = new LinkedHashMap<String, List<String>>();
	private static final Set<String> sAchievements = new LinkedHashSet<String>();
	private static final List<String> sCheckins = new ArrayList<String>();
	private static LevelRequestListener sLevelRequestListener;

	private HeyzapLib() {
	}

	public static void load(Context context, boolean showInstallSplash) {
		Logger.log("load, install splash: " + showInstallSplash);
	}

	public static void setLevelRequestListener(LevelRequestListener listener) {
		sLevelRequestListener = listener;
	}

	/** @return whether the device has a connected network */
	public static boolean isSupported(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	public static void submitScore(Context context, String score, String displayScore, String levelId) {
		List<String> scores = sScores.get(levelId);
		if (scores == null) {
			scores = new ArrayList<String>();
			sScores.put(levelId, scores);
		}
		scores.add(displayScore);
		Logger.log("score " + score + " (" + displayScore + ") for level " + levelId);
	}

	public static void unlockAchievement(Context context, String achievementIds) {
		for (String id : achievementIds.split(",")) {
			sAchievements.add(id.trim());
		}
		Logger.log("unlocked " + achievementIds);
	}

	public static void checkin(Context context) {
		checkin(context, "");
	}

	public static void checkin(Context context, String message) {
		sCheckins.add(message);
		Logger.log("checkin " + message);
	}

	/** Shows every level's scores. */
	public static void showLeaderboards(Context context) {
		new AlertDialog.Builder(context).setTitle("Leaderboards").setMessage(sScores.toString()).show();
	}

	/** Shows the level's scores, with a Play button that requests the level. */
	public static void showLeaderboards(Context context, final String levelId) {
		List<String> scores = sScores.get(levelId);
		new AlertDialog.Builder(context)
				.setTitle("Leaderboard " + levelId)
				.setMessage(String.valueOf(scores == null ? new ArrayList<String>() : scores))
				.setPositiveButton("Play", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (sLevelRequestListener != null) {
							sLevelRequestListener.onLevelRequested(levelId);
						}
					}
				})
				.show();
	}

	/** Shows the unlocked achievements. */
	public static void showAchievements(Context context) {
		new AlertDialog.Builder(context).setTitle("Achievements").setMessage(sAchievements.toString()).show();
	}
}
