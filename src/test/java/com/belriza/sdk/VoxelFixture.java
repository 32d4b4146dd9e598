package com.belriza.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.belriza.server.VoxelServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * Test helper: the stand-in API/VM server, a connected network, an activity, and a clean SDK.
 */
public class VoxelFixture extends ExternalResource {
  public static final String TOKEN = "app-token";
  public static final String SECRET = "app-secret";

  public VoxelServer server;
  public Activity activity;

  @Override
  protected void before() throws Throwable {
    server = new VoxelServer(Collections.singletonMap(TOKEN, SECRET)).start();
    // Set before the SDK reset, so each test's SDK talks to that test's own server.
    System.setProperty("belriza.api.url", server.getUrl());
    VoxelSDK.reset();
    // Tests start connected. Offline tests call setConnected(false) after this.
    setConnected(true);
    activity = Robolectric.setupActivity(Activity.class);
  }

  @Override
  protected void after() {
    try {
      server.stop();
    } catch (Exception e) {
      // after() cannot throw checked exceptions, so a failed stop is rethrown unchecked.
      throw new IllegalStateException(e);
    }
  }

  /** Sets the active network, and tells the system as a connectivity change would. */
  public static void setConnected(boolean connected) {
    Context app = RuntimeEnvironment.getApplication();
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
        NetworkInfo.State.CONNECTED) : null);
    // Changing the shadow alone notifies no one. The broadcast lets connectivity receivers react,
    // and idle delivers it.
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    idle();
  }

  /** Resets the SDK, for tests outside its package. */
  public static void resetSdk() {
    VoxelSDK.reset();
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets background work and the main looper run until the condition holds (10 s at most). */
  public static void await(Callable<Boolean> condition) throws Exception {
    // 500 rounds of 20 ms give the 10 s limit. Idling before each check lets main-thread callbacks
    // land first.
    for (int i = 0; i < 500; i++) {
      idle();
      if (condition.call()) {
        return;
      }
      Thread.sleep(20);
    }
    fail("condition not met in time");
  }

  /** Initializes the SDK and waits until it has fetched its first ad. */
  public void initialize() throws Exception {
    VoxelSDK.initialize(activity, TOKEN, SECRET);
    // Tests begin with an ad already fetched, not one still being fetched.
    await(() -> VoxelSDK.getAdManager().hasAd());
  }
}
