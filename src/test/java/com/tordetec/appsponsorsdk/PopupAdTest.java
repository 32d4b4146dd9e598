/*
 * Tests PopupAd and AdManager against a BidServer and a VoxelServer that are started once and kept
 * in static fields. setUp resets the SDK and PopupAd's static state and records each listener
 * callback as a string. preloaded waits for the ad and both of its images, and shown catches the
 * started ad activity and builds it. The tests check the bids the server saw, the ad activity's
 * page and clicks, targeting, retry after failure, orientation, and session depth kept in shared
 * preferences.
 */
package com.tordetec.appsponsorsdk;

import static com.belriza.sdk.VoxelFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.belriza.sdk.VoxelFixture;
import com.belriza.server.VoxelServer;
import com.tordetec.server.BidServer;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PopupAdTest {
  /** One bid server for the sandbox: AdManager reads its host once. */
  static BidServer bidder;
  static VoxelServer voxel;

  private final List<String> heard = new CopyOnWriteArrayList<String>();
  private Activity activity;

  @Before
  public void setUp() throws Exception {
    // The servers start only for the first test and stay up. The bidder host property is set then
    // too, before any AdManager reads it.
    if (bidder == null) {
      bidder = new BidServer(Collections.singletonMap("voxel-zone", 3L)).start();
      System.setProperty("tordetec.bidder.host", bidder.getHost());
      voxel = new VoxelServer(Collections.singletonMap("YOUR_VOXEL_APP_ID", "YOUR_VOXEL_APP_SECRET")).start();
    }
    // Set again for every test, because other fixtures point this property at their own server.
    System.setProperty("belriza.api.url", voxel.getUrl());
    VoxelFixture.resetSdk();
    VoxelFixture.setConnected(true);
    // PopupAd keeps its cached response in a private static field; clearing it by reflection stops
    // one test's ad from reaching the next test.
    Field cached = PopupAd.class.getDeclaredField("cachedResponse");
    cached.setAccessible(true);
    cached.set(null, null);
    // State, auto display and the listener are static as well, so each is given a fresh value.
    PopupAd.state = PopupAd.AdState.MNGAdStateCreated;
    PopupAd.autoDisplay = false;
    PopupAd.popupAdListener = new PopupAd.PopupAdListener() {
      public void didCacheInterstitial() { heard.add("cached"); }
      public void didFailToLoad(Exception e) { heard.add("failed"); }
      public void didClickInterstitial() { heard.add("clicked"); }
      public void didCloseInterstitial() { heard.add("closed"); }
      public void willDisappear() { heard.add("disappearing"); }
      // Records whether willAppear ran on the main looper thread, so "appearing" is in the list
      // only when it did.
      public void willAppear() { heard.add(Looper.getMainLooper().isCurrentThread() ? "appearing" : "off the main thread"); }
    };
    activity = Robolectric.setupActivity(Activity.class);
    // A fixed ANDROID_ID makes the request's dpid predictable, expected as "and:abc123".
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
  }

  /** Makes the ad as an app does and waits until its preload has cached the ad and its images. */
  private PopupAd preloaded(String zone) throws Exception {
    PopupAd ad = new PopupAd(activity, zone);
    // Two entries are expected in adImageMap; waiting for both means presentAd runs after the
    // preload has finished.
    await(() -> heard.contains("cached") && PopupAd.adImageMap.size() == 2);
    return ad;
  }

  /** Waits for the ad activity to be started, and starts it as the system would. */
  private ActivityController<PopupAdActivity> shown() throws Exception {
    ShadowActivity shadow = shadowOf(activity);
    // peek leaves the intent queued, so getNextStartedActivityForResult below takes the same
    // intent.
    await(() -> shadow.peekNextStartedActivityForResult() != null);
    ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
    assertEquals(PopupAd.AD_WILL_DISAPPEAR_CODE, started.requestCode);
    return Robolectric.buildActivity(PopupAdActivity.class, started.intent).setup();
  }

  /**
   * Filters by zid, since the bidder and its recorded bids are shared by every test in the class.
   */
  private List<JSONObject> bidsFor(String zone) {
    List<JSONObject> bids = new CopyOnWriteArrayList<JSONObject>();
    for (JSONObject bid : bidder.getBids()) {
      if (bid.optString("zid").equals(zone)) {
        bids.add(bid);
      }
    }
    return bids;
  }

  @Test
  public void aNewAdPreloadsFromTheBidServer() throws Exception {
    preloaded("zone-preload");
    JSONObject bid = bidsFor("zone-preload").get(0);
    assertEquals("Android", bid.getString("os"));
    assertEquals("1", bid.getString("instl"));
    // The preload is expected to store a non-empty entry for the ad image URL on the bidder host.
    assertTrue(PopupAd.adImageMap.get("https://" + bidder.getHost() + "/img/ad.png").length() > 0);
  }

  @Test
  public void aPreloadedAdShowsAtOnceAndItsActivityReportsTapAndClose() throws Exception {
    preloaded("zone-show").presentAd();
    ActivityController<PopupAdActivity> controller = shown();
    PopupAdActivity ad = controller.get();
    // Still one bid: a preloaded ad is presented without a second request.
    assertEquals(1, bidsFor("zone-show").size());
    String html = shadowOf(ad.webView).getLastLoadDataWithBaseURL().data;
    // The page is expected to name the zone and to inline the image as base64 data.
    assertTrue(html.contains("zone zone-show") && html.contains("src=\"data:image/png;base64,"));
    await(() -> bidder.getHits().contains("win zone-show"));

    // The tap goes through the WebView client and is expected to open the bidder's click URL for
    // this zone, not the tapped link.
    shadowOf(ad.webView).getWebViewClient().shouldOverrideUrlLoading(ad.webView, "https://link.example/");
    Intent opened = shadowOf(ad).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("https://" + bidder.getHost() + "/click?zid=zone-show", opened.getDataString());

    // Closing is expected to set AD_WILL_DISAPPEAR_CODE and finish the activity; the callback
    // order is checked only after pause, stop and destroy.
    ad.closeButton.performClick();
    assertEquals(PopupAd.AD_WILL_DISAPPEAR_CODE, shadowOf(ad).getResultCode());
    assertTrue(ad.isFinishing());
    controller.pause().stop().destroy();
    assertEquals("[cached, appearing, clicked, disappearing, closed]", heard.toString());
  }

  @Test
  public void targetingAndResetStateReachTheNextRequestAndEachShowDeepensTheSession() throws Exception {
    PopupAd ad = preloaded("zone-target");
    ad.presentAd();
    shown();
    ad.setCountry("US");
    ad.setRegion("CA");
    ad.setMetro("807");
    ad.setCity("Fresno");
    ad.setZip("93650");
    ad.setGender("f");
    ad.setYob("1990");
    ad.setUCountry("MX");
    ad.setUCity("Tijuana");
    ad.setUZip("22000");
    // Includes non-ASCII keywords, which are expected back unchanged in the bid JSON.
    ad.setKeywords("games,puzzle,ゲーム");
    ad.testMode(true);
    ad.resetState();
    ad.presentAd();
    // After resetState, presentAd is expected to request a fresh ad, so this zone gets a second
    // bid that carries the targeting.
    await(() -> bidsFor("zone-target").size() == 2);
    JSONObject bid = bidsFor("zone-target").get(1);
    assertEquals("US CA 807 Fresno 93650 f 1990 MX Tijuana 22000 games,puzzle,ゲーム 1",
        String.join(" ", bid.getString("country"), bid.getString("region"), bid.getString("metro"),
            bid.getString("city"), bid.getString("zip"), bid.getString("gender"), bid.getString("yob"),
            bid.getString("u_country"), bid.getString("u_city"), bid.getString("u_zip"),
            bid.getString("keywords"), bid.getString("test")));
    shown();
    // The stored value for the zone is time,count; after two shows the count is expected to be 2.
    assertTrue(activity.getSharedPreferences("PrefTordeTecSDKData", Context.MODE_PRIVATE)
        .getString("zone-target", "").endsWith(",2"));
  }

  @Test
  public void aVoxelZonePreparesItsCampaignAndATapShowsIt() throws Exception {
    preloaded("voxel-zone").presentAd();
    PopupAdActivity ad = shown().get();
    // The bidder maps this zone to campaign 3, so the campaign is expected to be fetched once the
    // ad shows.
    await(() -> voxel.getRequests().toString().contains("GET /campaigns/3"));
    shadowOf(ad.webView).getWebViewClient().shouldOverrideUrlLoading(ad.webView, "https://link.example/");
    await(() -> voxel.getSessions().size() == 1);
    assertEquals(3, voxel.getSessions().get(0).campaignId);
    // For this zone a tap starts the campaign's session instead, so no ACTION_VIEW intent may have
    // been started.
    for (Intent started; (started = shadowOf(ad).getNextStartedActivity()) != null; ) {
      assertTrue(!Intent.ACTION_VIEW.equals(started.getAction()));
    }
  }

  @Test
  public void aFailedLoadIsReportedAndTheNextPresentRequestsAgain() throws Exception {
    Field host = AdManager.class.getDeclaredField("MNG_HOSTNAME");
    host.setAccessible(true);
    // Binding a loopback socket and closing it at once gives a port with nothing listening, so the
    // bid request fails to connect.
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    closed.close();
    // MNG_HOSTNAME is static and shared, so the finally block restores the bidder host even if the
    // wait fails.
    host.set(null, "127.0.0.1:" + closed.getLocalPort());
    PopupAd ad;
    try {
      ad = new PopupAd(activity, "zone-retry");
      // After the failure the state is back to MNGAdStateCreated, so presentAd starts a new
      // request, the only one the bidder sees.
      await(() -> heard.contains("failed") && PopupAd.state == PopupAd.AdState.MNGAdStateCreated);
    } finally {
      host.set(null, bidder.getHost());
    }
    ad.presentAd();
    shown();
    assertEquals(1, bidsFor("zone-retry").size());
  }

  @Test
  public void anAdMadeWithTheApplicationContextLoadsAndShows() throws Exception {
    Application app = activity.getApplication();
    // With the application context there is no activity to start for a result, so a plain start
    // with FLAG_ACTIVITY_NEW_TASK is expected.
    PopupAd ad = new PopupAd(app, "zone-app");
    await(() -> heard.contains("cached") && PopupAd.adImageMap.size() == 2);
    ad.presentAd();
    await(() -> shadowOf(app).peekNextStartedActivity() != null);
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(PopupAdActivity.class.getName(), started.getComponent().getClassName());
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test
  public void anOrientationForcedByTheAdIsReleasedToTheAppsOwn() throws Exception {
    PopupAd ad = preloaded("zone-rotate");
    // The app is in landscape; while the ad shows it is expected in portrait, and then to return
    // to landscape.
    RuntimeEnvironment.setQualifiers("+land");
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    ad.presentAd();
    shown();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    await(() -> activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
  }

  @Test
  public void anEmptyZoneFailsToLoad() throws Exception {
    // An empty zone still reports cached, but presenting it is expected to fail, keep
    // MNGAdStateCreated and start no ad activity.
    PopupAd ad = new PopupAd(activity, "");
    await(() -> heard.contains("cached") && PopupAd.state == PopupAd.AdState.MNGAdStateCreated);
    ad.presentAd();
    await(() -> heard.contains("failed"));
    assertEquals(PopupAd.AdState.MNGAdStateCreated, PopupAd.state);
    assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
  }

  /**
   * The app info pairs, which give the gender m expected in each request.
   */
  private final LinkedList<BasicNameValuePair> pairs =
      new LinkedList<BasicNameValuePair>(Collections.singletonList(new BasicNameValuePair("gender", "m")));

  private JSONObject request(boolean testMode, double latitude, double longitude) throws Exception {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    AdManager manager = new AdManager(activity);
    manager.setAppInfoPairs(pairs);
    manager.setKeywords("games,puzzle,");
    manager.setTestMode(testMode);
    return new JSONObject(EntityUtils.toString(manager.serverRequest("zone 1").getEntity()));
  }

  @Test
  public void theRequestCarriesDeviceSizeAndTargeting() throws Exception {
    ShadowBuild.setManufacturer("Acme");
    JSONObject json = request(true, 36.7, -119.8);
    float density = activity.getResources().getDisplayMetrics().density;
    int widthPx = activity.getResources().getDisplayMetrics().widthPixels;
    // Expected: the zid with its space URL-encoded as %20, the keywords without their trailing
    // comma, and the width in dp, computed as widthPixels divided by density.
    assertEquals("Acme and:abc123 zone%201 2.1.8 Android 1 +0000 games,puzzle m 1 36.7 -119.8 " + (widthPx / density),
        String.join(" ", json.getString("make"), json.getString("dpid"), json.getString("zid"), json.getString("sdkv"),
            json.getString("os"), json.getString("instl"), json.getString("tz"), json.getString("keywords"),
            json.getString("gender"), json.getString("test"), json.getString("lat"), json.getString("lon"),
            json.getString("width")));
  }

  @Test
  public void testAndLocationAreSentOnlyWhenSet() throws Exception {
    request(true, 36.7, -119.8);
    // After a first call with a location and test mode on, latitude 0 and test off are expected to
    // send neither test nor lat and lon.
    JSONObject json = request(false, 0, -119.8);
    assertFalse(json.has("test"));
    assertFalse(json.has("lat") || json.has("lon"));
  }

  @Test
  public void theSessionDepthOfAZoneGrowsWithinTwentyMinutes() {
    AdManager manager = new AdManager(activity);
    // Stored values are epoch seconds,count. near is 100 s old, so its count 3 grows to 4 and then
    // 5. far is 1300 s old, past 20 minutes (1200 s), so it restarts at 1. A value without a comma
    // and an unknown zone both start at 1.
    long now = System.currentTimeMillis() / 1000;
    activity.getSharedPreferences("PrefTordeTecSDKData", Context.MODE_PRIVATE).edit()
        .putString("near", (now - 100) + ",3").putString("far", (now - 1300) + ",3")
        .putString("broken", "3").commit();
    assertEquals(4, manager.increaseSessionDepthCount("near"));
    assertEquals(5, manager.increaseSessionDepthCount("near"));
    assertEquals(1, manager.increaseSessionDepthCount("far"));
    assertEquals(1, manager.increaseSessionDepthCount("broken"));
    assertEquals(1, manager.increaseSessionDepthCount("new"));
  }
}
