/*
 * Drives a CoronaActivity under Robolectric through a scripted run. It starts the activity on
 * example/main.lua and clicks the positive button of each alert dialog the script raises. It then
 * sends a VideoPickerEvent and prints the first message logged under the JavaToNativeShim tag. The
 * main looper is idled after every step so that queued UI work has run before the next dialog is
 * read.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.events.VideoPickerEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * Launches example/main.lua in a CoronaActivity, taps what it shows as a user would, and sends a
 * picked video as the host's picker would.
 */
@RunWith(RobolectricTestRunner.class)
public class CoronaExample {
	@Test
	public void run() throws Exception {
		// Done before the activity is built, so the script starts with a connected network already
		// reported.
		VoxelExample.connectNetwork();

		ActivityController<CoronaActivity> controller = Robolectric.buildActivity(CoronaActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File("example/main.lua")))).setup();
		// Runs work queued during setup; until then the script's first dialog may not exist.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("[user taps the ad]");
		// getLatestAlertDialog returns null when no dialog has been shown, so this call would then
		// throw NullPointerException.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// After the idle, the latest dialog is the one raised by the previous click.
		AlertDialog leaderboard = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("[user taps Play on " + shadowOf(leaderboard).getTitle() + "]");
		leaderboard.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		File video = File.createTempFile("holiday clip ", ".mp4");
		video.deleteOnExit();
		System.out.println("[user picks " + video + "]");
		new VideoPickerEvent(video.getAbsolutePath()).Send();
		// get(0) reads the first message under the tag and throws IndexOutOfBoundsException if
		// Send logged nothing.
		System.out.println("native code received: " + ShadowLog.getLogsForTag("JavaToNativeShim").get(0).msg);

		// The lifecycle is run down in order: pause, stop, destroy.
		controller.pause().stop().destroy();
		System.out.println("[activity finished]");
	}
}
