/*
 * Stand-in for the Corona host's MediaPickerEvent (the Corona runtime is not served by any
 * registry): the base of the events that report a picked media file.
 */
package com.ansca.corona.events;

/**
 * Event reporting the media file selected by the user.
 */
public abstract class MediaPickerEvent {
	/** Name of the selected file including its absolute path. */
	protected String fSelectedMediaFileName;

	public MediaPickerEvent() {
		this("");
	}

	public MediaPickerEvent(String selectedFileName) {
		fSelectedMediaFileName = selectedFileName;
	}

	/** Sends the event to native code. */
	public abstract void Send();
}
