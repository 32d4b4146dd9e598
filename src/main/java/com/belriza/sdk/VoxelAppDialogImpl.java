package com.belriza.sdk;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.ad.VoxelAppDialog;

/**
 * A full-screen dialog around a {@link VoxelAppView}: showing it starts the session, and the back
 * key or its Close button stops it.
 */
public class VoxelAppDialogImpl extends Dialog implements VoxelAppDialog, SessionListener {
  private final VoxelAppView appView;
  private final FrameLayout content;
  private StateListener stateListener;
  private boolean closedByUser;
  private boolean finished;

  public VoxelAppDialogImpl(Context context) {
    super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    appView = new VoxelAppView(context);
    // Registered before any start so no session callback is missed.
    appView.addSessionListener(this);
    content = new FrameLayout(context);
    content.addView(appView, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // Added after the app view, so the button draws on top of it.
    addCloseButton(this, content);
  }

  /**
   * Adds a Close button, which cancels the dialog, to the top corner of its content, and sets
   * that content.
   */
  static void addCloseButton(final Dialog dialog, FrameLayout content) {
    Button close = new Button(dialog.getContext());
    close.setText("Close");
    close.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.cancel();
      }
    });
    content.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    dialog.setContentView(content);
  }

  public void setAppConfig(VoxelAppConfig appConfig) {
    appView.setAppConfig(appConfig);
  }

  @Override
  public void setStateListener(StateListener stateListener) {
    this.stateListener = stateListener;
  }

  @Override
  public void show() {
    // The dialog is on screen before the session starts.
    super.show();
    appView.start();
  }

  /**
   * Shows the session blurred behind a Play control; tapping Play shows it clearly.
   */
  public void showBlurredPreroll(CampaignInfo campaignInfo) {
    // Set before show so the session is greyed from its first draw.
    appView.setBlurEnabled(true);
    final Button play = new Button(getContext());
    play.setText("Play");
    play.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        content.removeView(play);
        appView.setBlurEnabled(false);
      }
    });
    // Added last, so Play draws above both the session and the Close button.
    content.addView(play, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    show();
  }

  @Override
  public void cancel() {
    // Marked before super.cancel, which dismisses the dialog and so stops the app view. The finish
    // that follows then counts as USER_CLOSED. The back key also comes through here.
    closedByUser = true;
    super.cancel();
  }

  @Override
  protected void onStop() {
    // Every dismissal stops the app view, whether by the user, by finish or by anything else.
    appView.stop();
  }

  @Override
  public void onSessionStarted(AppInfo appInfo, CampaignInfo campaignInfo) {
    if (stateListener != null) {
      stateListener.onSessionStarted();
    }
  }

  @Override
  public void onSessionFailed(int code, String msg) {
    finish(FinishReason.FAILED, 0);
  }

  @Override
  public void onSessionFinished(int timeMs) {
    // A session that ends after the user closed the dialog is reported as their close.
    finish(closedByUser ? FinishReason.USER_CLOSED : FinishReason.SESSION_ENDED, timeMs);
  }

  /**
   * Tells the listener once; the dialog closes unless the listener handled the finish.
   */
  private void finish(FinishReason reason, int millis) {
    // Only the first of a failure or a finish reaches the listener.
    if (finished) {
      return;
    }
    finished = true;
    boolean handled = stateListener != null && stateListener.onSessionFinished(reason, millis);
    if (!handled) {
      dismiss();
    }
  }
}
