/*
 * Stand-in for the Heyzap SDK's OnAdDisplayListener (the Heyzap SDK is not served by any registry).
 */
package com.heyzap.sdk.ads;

/**
 * Hears what happens to the ads of a tag.
 */
public interface OnAdDisplayListener {
	void onShow(String tag);

	void onClick(String tag);

	void onHide(String tag);

	void onFailedToShow(String tag);

	void onAvailable(String tag);

	void onFailedToFetch(String tag);
}
