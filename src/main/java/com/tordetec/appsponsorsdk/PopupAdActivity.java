/*
 * Builds an ad screen from the launching intent's extras. Its html is shown in a WebView sized in
 * dp, centred on a dimmed background inside an optional image frame, with a Close button. Image
 * URLs in the html are swapped for Base64 data URIs from PopupAd.adImageMap, and the frame image
 * comes from the same map. Link navigations in the WebView go to onAdClicked. Close and Back both
 * go through close, and onDestroy reports the close to PopupAd's listener.
 */
package com.tordetec.appsponsorsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.belriza.sdk.VoxelSDK;
import com.tordetec.appsponsorsdk.utils.IOUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

/**
 * Shows the ad that {@link PopupAd} started it with: its html in a WebView of the ad's size, with
 * the cached images and the custom frame, in the orientation it was given.
 */
public class PopupAdActivity extends Activity {
  private static final String TAG = "PopupAdActivity";

  WebView webView;
  Button closeButton;
  private String clickUrl;
  /**
   * Zero means no campaign; only a positive id sends clicks to VoxelSDK.
   */
  private long voxelCampaignId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    String html = intent.getStringExtra("html");
    int width = intent.getIntExtra("width", 0);
    int height = intent.getIntExtra("height", 0);
    // With the undefined default and no force_rotate, no orientation is requested.
    int orientation = intent.getIntExtra("orientation", Configuration.ORIENTATION_UNDEFINED);
    int rotation = intent.getIntExtra("rotation", Surface.ROTATION_0);
    boolean forceRotate = intent.getBooleanExtra("force_rotate", false);
    String winUrl = intent.getStringExtra("win_url");
    String externalArgs = intent.getStringExtra("external_args");
    clickUrl = intent.getStringExtra("click_url");
    String customFrame = intent.getStringExtra("custom_frame");

    // A forced orientation is already an ActivityInfo value; otherwise the parent's orientation
    // and rotation are held.
    if (forceRotate) {
      setRequestedOrientation(orientation);
    } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      // ROTATION_270 means the display is turned the other way, hence reverse landscape; any other
      // rotation gives plain landscape.
      setRequestedOrientation(rotation == Surface.ROTATION_270
          ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      // ROTATION_180 means upside down, hence reverse portrait; any other rotation gives plain
      // portrait.
      setRequestedOrientation(rotation == Surface.ROTATION_180
          ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    try {
      // A missing external_args or malformed JSON leaves the id at 0; example:
      // {"VXLClientConnectionOptionCampaignId": 42} gives 42.
      voxelCampaignId = new JSONObject(externalArgs).optLong("VXLClientConnectionOptionCampaignId", 0);
    } catch (JSONException | NullPointerException e) {
      voxelCampaignId = 0;
    }

    // Cached images replace their URLs in the html.
    for (Map.Entry<String, String> image : PopupAd.adImageMap.entrySet()) {
      // Empty values have no cached image and are skipped. An empty key is skipped too, because
      // replacing it would insert the data URI between every character.
      if (image.getKey().length() > 0 && image.getValue().length() > 0) {
        html = html.replace(image.getKey(), "data:image/png;base64," + image.getValue());
      }
    }

    // Width and height arrive in dp and are scaled by density; example: 320 x 50 at density 2
    // gives a 640 x 100 pixel WebView.
    float density = getResources().getDisplayMetrics().density;
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(0x99000000);
    FrameLayout frame = new FrameLayout(this);
    // custom_frame is a key into the same image map; a missing or empty entry leaves the frame
    // without a background.
    String frameImage = customFrame == null ? null : PopupAd.adImageMap.get(customFrame);
    if (frameImage != null && frameImage.length() > 0) {
      byte[] data = Base64.decode(frameImage, Base64.DEFAULT);
      frame.setBackground(new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(data, 0, data.length)));
    }
    // 8 dp on each side leaves a border where the frame image shows around the WebView.
    int padding = (int) (8 * density);
    frame.setPadding(padding, padding, padding, padding);

    webView = new WebView(this);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Any link navigation the page starts counts as a click, and returning true keeps the
        // WebView from loading it.
        onAdClicked(url);
        return true;
      }
    });
    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    frame.addView(webView, new FrameLayout.LayoutParams((int) (width * density), (int) (height * density)));
    root.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

    closeButton = new Button(this);
    closeButton.setText("Close");
    closeButton.setTextColor(Color.WHITE);
    closeButton.setBackgroundColor(0xFF444444);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        close();
      }
    });
    root.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    setContentView(root);

    // savedInstanceState is null only on first creation, so recreating the activity does not
    // request the win URL again.
    if (savedInstanceState == null && winUrl != null && winUrl.length() > 0) {
      ping(winUrl);
    }
  }

  /**
   * Reports the click, then opens the click URL, or shows the ad's Voxel campaign when it can.
   */
  private void onAdClicked(String url) {
    if (PopupAd.popupAdListener != null) {
      PopupAd.popupAdListener.didClickInterstitial();
    }
    // The Voxel path needs a positive campaign id and an initialized SDK that can show an ad;
    // otherwise a view intent opens the link.
    if (voxelCampaignId > 0 && VoxelSDK.isInitialized() && VoxelSDK.canDisplayAd()) {
      VoxelSDK.displayInterstitial(this, voxelCampaignId, null);
    } else {
      // A non-empty click_url wins over the URL the page tried to open.
      String target = clickUrl != null && clickUrl.length() > 0 ? clickUrl : url;
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
    }
  }

  private void close() {
    if (PopupAd.popupAdListener != null) {
      PopupAd.popupAdListener.willDisappear();
    }
    // The result is set before finish so it reaches an activity that started this one for a
    // result.
    setResult(PopupAd.AD_WILL_DISAPPEAR_CODE);
    finish();
  }

  @Override
  public void onBackPressed() {
    close();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // isFinishing tells a real close apart from a destroy for recreation, so didCloseInterstitial
    // fires only when the activity is leaving.
    if (isFinishing() && PopupAd.popupAdListener != null) {
      PopupAd.popupAdListener.didCloseInterstitial();
    }
  }

  /**
   * Requests the URL once in the background.
   */
  private static void ping(final String url) {
    // A new thread for each ping; the response body is read and discarded, and failures are only
    // logged.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          IOUtils.toString(new URL(url).openStream());
        } catch (IOException e) {
          Log.w(TAG, "Could not ping " + url + ": " + e.getMessage());
        }
      }
    }).start();
  }
}
