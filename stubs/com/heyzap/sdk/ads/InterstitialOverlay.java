/*
 * Stand-in for the Heyzap SDK's interstitial ads (an ad service, not served by any registry). A
 * fetch succeeds while the device has a connected network; a fetched tag is shown as a plain
 * dialog ad, whose "Open" tap counts as a click, and whose dismissal hides it.
 */
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Fetches, shows and dismisses interstitial ads.
 */
public final class InterstitialOverlay {
	private static final Set<String> sFetched = new HashSet<String>();
	private static AlertDialog sShown;

	private InterstitialOverlay() {
	}

	/** Fetches an ad for the tag: onAvailable, or onFailedToFetch without a connected network. */
	public static void fetch(String tag) {
		ConnectivityManager cm = (ConnectivityManager) HeyzapAds.sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		if (network != null && network.isConnected()) {
			sFetched.add(tag);
			HeyzapAds.sListener.onAvailable(tag);
		} else {
			HeyzapAds.sListener.onFailedToFetch(tag);
		}
	}

	/** Shows the fetched ad of the tag (onShow), or reports onFailedToShow when none was fetched. */
	public static void display(Activity activity, final String tag) {
		final OnAdDisplayListener listener = HeyzapAds.sListener;
		if (!sFetched.remove(tag)) {
			listener.onFailedToShow(tag);
			return;
		}
		sShown = new AlertDialog.Builder(activity)
				.setTitle("Ad")
				.setMessage("Interstitial ad " + tag)
				.setPositiveButton("Open", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onClick(tag);
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						sShown = null;
						listener.onHide(tag);
					}
				})
				.show();
		listener.onShow(tag);
	}

	/** Closes the shown ad. */
	public static void dismiss() {
		if (sShown != null) {
			sShown.dismiss();
		}
	}
}
