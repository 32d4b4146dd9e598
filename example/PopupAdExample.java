/*
 * Runs PopupAdExampleActivity end to end under Robolectric. It starts a BidServer that maps the
 * activity's ZONE to 3 and a VoxelServer, and points the SDKs at both through system properties.
 * It then builds the ad activity from the intent the app started for a result. The ad is clicked
 * by handing a URL to the web view's client, and the dialog the Voxel session opens is cancelled
 * before the ad is closed. VoxelExample.await does all the waiting, because both servers and the
 * SDKs work on other threads.
 */
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.belriza.server.VoxelServer;
import com.tordetec.appsponsorsdk.PopupAdActivity;
import com.tordetec.server.BidServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/**
 * Launches PopupAdExampleActivity against the stand-in bid server (and the Voxel stand-in for its
 * Voxel zone), taps the ad and closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupAdExample {
  @Test
  public void run() throws Exception {
    BidServer bidder = new BidServer(Collections.singletonMap(PopupAdExampleActivity.ZONE, 3L)).start();
    System.setProperty("tordetec.bidder.host", bidder.getHost());
    VoxelServer voxel = new VoxelServer(
        Collections.singletonMap("YOUR_VOXEL_APP_ID", "YOUR_VOXEL_APP_SECRET")).start();
    // ApiClient reads belriza.api.url when it is constructed, so the property must be set before
    // the app creates one.
    System.setProperty("belriza.api.url", voxel.getUrl());
    VoxelExample.connectNetwork();

    System.out.println("[app starts; PopupAd preloads, sending this request:]");
    ActivityController<PopupAdExampleActivity> app =
        Robolectric.buildActivity(PopupAdExampleActivity.class).setup();
    ShadowActivity shadow = shadowOf(app.get());
    // PopupAd starts its activity for a result and Robolectric only records it; peek leaves the
    // intent in place so the get below returns it.
    VoxelExample.await(() -> shadow.peekNextStartedActivityForResult() != null);
    System.out.println("[the ad's activity starts]");
    ActivityController<PopupAdActivity> adController = Robolectric.buildActivity(
        PopupAdActivity.class, shadow.getNextStartedActivityForResult().intent).setup();
    PopupAdActivity ad = adController.get();
    VoxelExample.await(() -> !bidder.getHits().isEmpty());
    System.out.println("bid server hits: " + bidder.getHits());

    System.out.println("[user taps the ad]");
    // Waits until the Voxel server has been asked for campaign 3, the value the bid server holds
    // for the zone.
    VoxelExample.await(() -> voxel.getRequests().toString().contains("GET /campaigns/3"));
    // Walks the ad's view tree: the content frame's first child is the ad root. The root's first
    // child holds the WebView and its second child is the close control clicked at the end. A
    // changed layout makes these casts throw ClassCastException.
    ViewGroup root = (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
    WebView web = (WebView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
    // Calls the WebViewClient as the WebView would for a tapped link, which is how the click
    // reaches the ad.
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://link.example/");
    VoxelExample.await(() -> !voxel.getSessions().isEmpty() && voxel.getSessions().get(0).connected);
    System.out.println("Voxel session of campaign " + voxel.getSessions().get(0).campaignId + " runs in "
        + ShadowDialog.getLatestDialog().getClass().getSimpleName());
    ShadowDialog.getLatestDialog().cancel();

    System.out.println("[user closes the ad]");
    root.getChildAt(1).performClick();
    adController.pause().stop().destroy();
    app.pause().stop().destroy();
    // The servers are stopped only after both activities are destroyed.
    bidder.stop();
    voxel.stop();
  }
}
