/*
 * Initializes VoxelSDK with TOKEN and SECRET and then puts a VoxelAppView in a FrameLayout, with a
 * text overlay at bottom-start and a button at top-end. The session follows the activity: onResume
 * starts it and onPause stops it. After a stop, the campaign is set again before the next start.
 * As the SessionListener, the activity prints start, failure and finish, and on start it rotates
 * the overlay to the view's control rotation. The button checks canDisplayAd before it calls
 * displayInterstitial.
 */
import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.SessionListener;
import com.belriza.sdk.VoxelAppView;
import com.belriza.sdk.VoxelSDK;
import com.belriza.util.RotationUtils;

/**
 * An app screen embedding a Voxel session with a control overlay, and a button that shows an
 * interstitial ad.
 */
public class VoxelExampleActivity extends Activity implements SessionListener {
  /**
   * VoxelExample registers this pair with its server.
   */
  static final String TOKEN = "example-token";
  static final String SECRET = "example-secret";
  /**
   * Passed to setAppConfig in onCreate, and again in onResume after a stop.
   */
  static final int CAMPAIGN_ID = 3;

  VoxelAppView appView;
  TextView overlay;
  Button showAd;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Comes before any VoxelAppView is made.
    VoxelSDK.initialize(this, TOKEN, SECRET);
    appView = new VoxelAppView(this);
    // Registered before start, which only happens in onResume.
    appView.addSessionListener(this);
    appView.setAppConfig(CAMPAIGN_ID);
    overlay = new TextView(this);
    overlay.setText("controls");
    showAd = new Button(this);
    showAd.setText("Show ad");
    showAd.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showInterstitial();
      }
    });
    FrameLayout root = new FrameLayout(this);
    // FrameLayout draws children in the order they are added, so the session view lies beneath the
    // overlay and the button.
    root.addView(appView);
    root.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
    root.addView(showAd, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    setContentView(root);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // A view left STOPPED by onPause gets its campaign set again before it is restarted.
    if (appView.getState() == VoxelAppView.State.STOPPED) {
      appView.setAppConfig(CAMPAIGN_ID);
    }
    appView.start();
  }

  @Override
  protected void onPause() {
    // The session is stopped before super.onPause runs.
    appView.stop();
    super.onPause();
  }

  private void showInterstitial() {
    // When no ad can be shown, a message is printed and displayInterstitial is never called.
    if (!VoxelSDK.canDisplayAd()) {
      System.out.println("no ad can be displayed now");
      return;
    }
    boolean shown = VoxelSDK.displayInterstitial(this, new VoxelSDK.AdListener() {
      @Override
      public void onAdDisplayed() {
        System.out.println("interstitial displayed");
      }

      @Override
      public void onAdFinished() {
        System.out.println("interstitial finished");
      }
    });
    System.out.println("displayInterstitial returned " + shown);
  }

  @Override
  public void onSessionStarted(AppInfo appInfo, CampaignInfo campaignInfo) {
    int rotation = appView.getControlRotation();
    // applyRotation reports whether it rotated the overlay, and that result is printed below.
    boolean rotated = RotationUtils.applyRotation(overlay, rotation);
    System.out.println("session of campaign " + campaignInfo.getCampaignId() + " started; app orientation "
        + appInfo.getOrientation() + ", control rotation " + rotation + ", overlay rotated: " + rotated);
  }

  @Override
  public void onSessionFailed(int code, String msg) {
    System.out.println("session failed: " + code + " " + msg);
  }

  @Override
  public void onSessionFinished(int timeMs) {
    System.out.println("session finished after " + timeMs + " ms");
  }
}
