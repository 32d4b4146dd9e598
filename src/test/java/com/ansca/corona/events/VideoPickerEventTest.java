/*
 * Checks what VideoPickerEvent.Send reports for a picked video path, as read from the log. An
 * existing file is expected as a file URI with its space kept as a space, and a missing one as the
 * path given.
 */
package com.ansca.corona.events;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class VideoPickerEventTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Reads only the first JavaToNativeShim log entry, so each test relies on its event being
	 * logged first; with no entries, get(0) throws.
	 */
	private static String received() {
		return ShadowLog.getLogsForTag("JavaToNativeShim").get(0).msg;
	}

	@Test
	public void sendsTheDecodedFileUriOfAnExistingVideo() throws IOException {
		File video = folder.newFile("my clip.mp4");
		new VideoPickerEvent(video.getAbsolutePath()).Send();
		assertEquals("videoPickerEvent: file://" + video.getAbsolutePath(), received());
	}

	@Test
	public void sendsTheNameAsGivenForAMissingFile() {
		new VideoPickerEvent("/sdcard/missing clip.mp4").Send();
		assertEquals("videoPickerEvent: /sdcard/missing clip.mp4", received());
	}
}
