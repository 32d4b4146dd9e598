/*
 * Exercises VoxelSDK's entry points against the server from VoxelFixture: initialization, the
 * UninitializedException guard, ad preparation, network-dependent readiness, and interstitials
 * shown as a static preroll, a blurred preroll or a session dialog. Results are read through the
 * next ad's preroll type, the cache directory, Robolectric's latest dialog, and the server's
 * recorded requests and sessions.
 */
package com.belriza.sdk;

import static com.belriza.sdk.VoxelFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.ad.VoxelAppDialog;
import com.belriza.sdk.exceptions.UninitializedException;
import com.belriza.server.VoxelServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoxelSDKTest {
  @Rule
  public VoxelFixture fixture = new VoxelFixture();

  /**
   * The path where campaign 1's image is expected to be cached, under vxl_assets in the activity
   * cache directory.
   */
  private File cachedImage() {
    return new File(fixture.activity.getCacheDir(), "vxl_assets/campaign-1.png");
  }

  /** The next ad's preroll type, or "none" while the next ad is being fetched. */
  private static String nextAdPreroll() {
    CampaignInfo nextAd = VoxelSDK.getAdManager().getNextAd();
    return nextAd == null ? "none" : String.valueOf(nextAd.getPrerollType());
  }

  @Test
  public void initializeCachesStaticAssetsAndPrefetchesAnAd() throws Exception {
    fixture.initialize();
    assertTrue(VoxelSDK.isInitialized());
    assertEquals("STATIC", nextAdPreroll());
    await(() -> cachedImage().isFile());
  }

  @Test
  public void callsBeforeInitializeThrow() {
    List<Runnable> calls = new ArrayList<Runnable>();
    // fail throws an AssertionError, which the catch does not take, so any call that returns
    // normally fails the test.
    calls.add(VoxelSDK::prepare);
    calls.add(() -> VoxelSDK.prepareCampaign(3));
    calls.add(VoxelSDK::canRunSession);
    calls.add(() -> VoxelSDK.displayInterstitial(fixture.activity));
    calls.add(() -> VoxelSDK.createSessionDialog(fixture.activity, 3));
    for (Runnable call : calls) {
      try {
        call.run();
        fail("no UninitializedException");
      } catch (UninitializedException expected) {
      }
    }
  }

  @Test
  public void prepareFetchesTheNextAdAndPrepareCampaignThatCampaign() throws Exception {
    fixture.initialize();
    VoxelSDK.prepare();
    // After prepare, the next ad changes from the STATIC preroll to BLURRED_APP;
    // prepareCampaign(3) then replaces it with campaign 3.
    await(() -> nextAdPreroll().equals("BLURRED_APP"));
    VoxelSDK.prepareCampaign(3);
    await(() -> VoxelSDK.getAdManager().getNextAd().getCampaignId() == 3);
  }

  @Test
  public void canRunSessionFollowsTheNetwork() throws Exception {
    // Disconnected before initialize, so the SDK starts offline. Reconnecting broadcasts the
    // change, and both checks are expected to turn true without a new initialize.
    VoxelFixture.setConnected(false);
    fixture.initialize();
    assertFalse(VoxelSDK.canRunSession());
    assertFalse(VoxelSDK.canDisplayAd());
    VoxelFixture.setConnected(true);
    assertTrue(VoxelSDK.canRunSession());
    assertTrue(VoxelSDK.canDisplayAd());
  }

  @Test
  public void displayInterstitialShowsTheStaticPrerollAndReportsIt() throws Exception {
    fixture.initialize();
    // The image must be cached first; without it the static preroll is not shown, as the next test
    // checks.
    await(() -> cachedImage().isFile());
    final List<String> heard = new ArrayList<String>();
    assertTrue(VoxelSDK.displayInterstitial(fixture.activity, new VoxelSDK.AdListener() {
      @Override
      public void onAdDisplayed() {
        heard.add("displayed");
      }

      @Override
      public void onAdFinished() {
        heard.add("finished");
      }
    }));
    Dialog preroll = ShadowDialog.getLatestDialog();
    assertTrue(preroll instanceof VoxelStaticPreroll);
    FrameLayout content = preroll.findViewById(android.R.id.content);
    // The dialog's content frame is expected to hold a frame whose first child is the image.
    assertTrue(((FrameLayout) content.getChildAt(0)).getChildAt(0) instanceof ImageView);
    await(() -> fixture.server.getRequests().toString().contains("\"event\":\"ad_displayed\""));
    // Showing the ad uses it up, and the next one fetched is expected to be BLURRED_APP.
    await(() -> nextAdPreroll().equals("BLURRED_APP"));
    // Cancelling the dialog is expected to give the finished callback, after displayed.
    preroll.cancel();
    assertEquals("[displayed, finished]", heard.toString());
  }

  @Test
  public void aStaticPrerollWithoutItsImageIsNotShown() throws Exception {
    fixture.initialize();
    await(() -> cachedImage().isFile());
    assertTrue(cachedImage().delete());
    assertFalse(VoxelSDK.displayInterstitial(fixture.activity));
  }

  @Test
  public void aBlurredPrerollShowsAPlayControlOverItsSession() throws Exception {
    // Set before initialize so the ad fetched then is campaign 2.
    VoxelSDK.overrideCampaignId = 2L;
    fixture.initialize();
    RecordingListener listener = new RecordingListener();
    assertTrue(VoxelSDK.displayInterstitial(fixture.activity, listener));
    VoxelAppDialogImpl dialog = (VoxelAppDialogImpl) ShadowDialog.getLatestDialog();
    FrameLayout content = (FrameLayout) ((FrameLayout) dialog.findViewById(android.R.id.content)).getChildAt(0);
    // Child 2 is the Play button over the session view. Once the session has started, clicking the
    // button removes it, which leaves 2 children.
    assertEquals("Play", ((android.widget.Button) content.getChildAt(2)).getText().toString());
    await(() -> listener.heard.contains("started"));
    content.getChildAt(2).performClick();
    assertEquals(2, content.getChildCount());
    assertEquals(2, fixture.server.getSessions().get(0).campaignId);
  }

  @Test
  public void displayInterstitialOfACampaignRunsItsSession() throws Exception {
    fixture.initialize();
    RecordingListener listener = new RecordingListener();
    VoxelSDK.displayInterstitial(fixture.activity, 3, listener);
    await(() -> listener.heard.contains("started"));
    VoxelServer.Session session = fixture.server.getSessions().get(0);
    assertEquals(3, session.campaignId);
    assertTrue(session.connected);
  }

  @Test
  public void aSessionDialogRunsUntilTheUserClosesIt() throws Exception {
    fixture.initialize();
    RecordingListener listener = new RecordingListener();
    VoxelAppDialog dialog = VoxelSDK.createSessionDialog(fixture.activity, 3);
    dialog.setStateListener(listener);
    dialog.show();
    await(() -> listener.heard.contains("started"));
    ((Dialog) dialog).onBackPressed();
    await(() -> listener.heard.contains("finished USER_CLOSED"));
    assertFalse(((Dialog) dialog).isShowing());
    await(() -> fixture.server.getSessions().get(0).closed);
  }
}
