/*
 * Holds the helpers the other examples share and a Robolectric run of VoxelExampleActivity. The
 * run starts a VoxelServer that knows the activity's token and secret and waits for the session to
 * connect and the campaign image to be cached. It then shows and cancels an interstitial, sends a
 * three-step drag across the view, and pauses the activity. Finally it waits for the session to
 * close and for the finish to reach the API. connectNetwork and await are static so the other
 * examples can reuse them, and await does every wait on server and SDK threads.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;

import com.belriza.server.VoxelServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * Launches VoxelExampleActivity against the stand-in Voxel server, shows an ad, touches the
 * session and stops it, printing what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class VoxelExample {
  /** Connects the device's network, as the examples need. */
  static void connectNetwork() {
    ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    // Only the active network info changes: type TYPE_WIFI, with both states CONNECTED.
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
  }

  /** Lets background work and the main looper run until the condition holds (10 s at most). */
  static void await(Callable<Boolean> condition) throws Exception {
    // The condition is checked before each round, and at most 500 rounds of 20 ms bound the wait
    // near 10 s. A wait that times out throws nothing, so the failure only shows up in a later
    // read.
    for (int i = 0; i < 500 && !condition.call(); i++) {
      // Idling each round runs callbacks posted to the main thread, such as AdManager's fetch
      // listener, while the test waits.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    // A final idle runs work posted in the last round, even when the condition was already true.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void run() throws Exception {
    // The server accepts this token and secret pair, and ApiClient signs each request body with
    // the secret.
    VoxelServer server = new VoxelServer(Collections.singletonMap(
        VoxelExampleActivity.TOKEN, VoxelExampleActivity.SECRET)).start();
    System.setProperty("belriza.api.url", server.getUrl());
    connectNetwork();

    ActivityController<VoxelExampleActivity> controller =
        Robolectric.buildActivity(VoxelExampleActivity.class).setup();
    VoxelExampleActivity activity = controller.get();
    await(() -> !server.getSessions().isEmpty() && server.getSessions().get(0).connected);
    VoxelServer.Session session = server.getSessions().get(0);

    // AssetManager names each cached file after the last path segment of its URL, so this file is
    // expected for an asset ending in campaign-1.png.
    File image = new File(activity.getCacheDir(), "vxl_assets/campaign-1.png");
    // AssetManager downloads to a .part file and renames it afterwards, so isFile turns true only
    // once the download is complete.
    await(image::isFile);
    System.out.println("[user taps Show ad]");
    activity.showAd.performClick();
    Dialog ad = ShadowDialog.getLatestDialog();
    System.out.println("shown: " + ad.getClass().getSimpleName());
    System.out.println("[user closes the ad]");
    ad.cancel();

    System.out.println("[user drags across the session]");
    int width = activity.appView.getWidth();
    int height = activity.appView.getHeight();
    int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
    for (int i = 0; i < actions.length; i++) {
      // x runs through 1/4, 2/4 and 3/4 of the width at half the height; for example, a width of
      // 400 gives 100, 200 and 300.
      MotionEvent event = MotionEvent.obtain(0, 0, actions[i], width * (i + 1) / 4f, height / 2f, 0);
      activity.appView.dispatchTouchEvent(event);
      event.recycle();
    }
    // One event is expected on the server's session for each of the three actions.
    await(() -> session.events.size() == 3);
    for (JSONObject event : session.events) {
      System.out.println("VM received: " + event);
    }

    System.out.println("[user leaves the app]");
    // onPause stops the appView, and the test waits for the server to see the session closed
    // before stop and destroy.
    controller.pause();
    await(() -> session.closed);
    System.out.println("VM session closed: " + session.closed + "; state " + activity.appView.getState());
    controller.stop().destroy();
    // Waits until the recorded requests mention the finished session before it prints the POST
    // bodies.
    await(() -> server.getRequests().toString().contains("session finished"));
    for (String post : server.getRequests()) {
      if (post.startsWith("POST")) {
        System.out.println("API received: " + post);
      }
    }
    server.stop();
  }
}
