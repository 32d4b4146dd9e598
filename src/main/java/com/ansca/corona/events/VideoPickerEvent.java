package com.ansca.corona.events;

import android.net.Uri;

import com.ansca.corona.JavaToNativeShim;

import java.io.File;

/**
 * Event reporting the video file selected by the user.
 */
public class VideoPickerEvent extends MediaPickerEvent {
	/**
	 * Creates a new event.
	 */
	public VideoPickerEvent() {
		super();
	}
	
	/**
	 * Creates a new event.
	 * @param selectedFileName Name of the media file selected by the user including its absolute path.
	 */
	public VideoPickerEvent(String selectedFileName) {
		super(selectedFileName);
	}
	
	/**
	 * Sends the video picker event to native code, as a decoded file URI if the file exists.
	 */
	@Override
	public void Send() {
		File file = new File(fSelectedMediaFileName);
		if (file.exists()) {
			JavaToNativeShim.videoPickerEvent(Uri.decode(Uri.fromFile(file).toString()));
		}
		else {
			JavaToNativeShim.videoPickerEvent(fSelectedMediaFileName);
		}
	}
}
