/*
 * Shows a campaign's image in a full-screen dialog with a Close button and reports it to a state
 * listener as if it were a session. The image is read from a file held by the asset manager.
 * Construction throws before anything is shown when that file is absent. show reports the start
 * and records the time. onStop reports a user-closed finish with the milliseconds elapsed since
 * then.
 */
package com.belriza.sdk;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.ad.VoxelAppDialog;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A full-screen dialog showing a campaign's static image from the asset cache, with a Close
 * button.
 */
public class VoxelStaticPreroll extends Dialog implements VoxelAppDialog {
  private StateListener stateListener;
  private long shownAt;

  /**
   * @throws FileNotFoundException when the campaign's image is not cached
   */
  public VoxelStaticPreroll(Context context, CampaignInfo campaignInfo)
      throws FileNotFoundException {
    super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    AssetManager assets = VoxelSDK.getAssetManager();
    String imageUrl = campaignInfo.getImageUrl();
    // A missing asset manager or image URL is treated the same as an uncached image.
    File image = assets == null || imageUrl == null ? null : assets.getAssetFile(imageUrl);
    if (image == null || !image.isFile()) {
      throw new FileNotFoundException("Preroll image is not cached: " + imageUrl);
    }
    FrameLayout content = new FrameLayout(context);
    ImageView imageView = new ImageView(context);
    imageView.setImageBitmap(BitmapFactory.decodeFile(image.getPath()));
    content.addView(imageView, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    VoxelAppDialogImpl.addCloseButton(this, content);
  }

  @Override
  public void setStateListener(StateListener stateListener) {
    this.stateListener = stateListener;
  }

  @Override
  public void show() {
    super.show();
    shownAt = System.currentTimeMillis();
    if (stateListener != null) {
      stateListener.onSessionStarted();
    }
  }

  @Override
  protected void onStop() {
    if (stateListener != null) {
      // Every stop is reported as a user close, whatever hid the dialog, and the listener's return
      // value is not used here.
      stateListener.onSessionFinished(FinishReason.USER_CLOSED,
          (int) (System.currentTimeMillis() - shownAt));
    }
  }
}
