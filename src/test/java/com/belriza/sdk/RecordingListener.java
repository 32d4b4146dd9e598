/*
 * Keeps one string per callback, in arrival order, from both a session listener and a dialog state
 * listener, so tests can poll for entries such as "started 3" or "finished USER_CLOSED".
 */
package com.belriza.sdk;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.ad.VoxelAppDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: records what a session and a dialog listener hear.
 */
public class RecordingListener implements SessionListener, VoxelAppDialog.StateListener {
  /**
   * Copy-on-write lets a test search or print the list while a callback on another thread appends
   * to it.
   */
  public final List<String> heard = new CopyOnWriteArrayList<String>();

  @Override
  public void onSessionStarted(AppInfo appInfo, CampaignInfo campaignInfo) {
    heard.add("started " + campaignInfo.getCampaignId());
  }

  @Override
  public void onSessionFailed(int code, String msg) {
    heard.add("failed " + code);
  }

  @Override
  public void onSessionFinished(int timeMs) {
    heard.add("finished");
  }

  @Override
  public void onSessionStarted() {
    heard.add("started");
  }

  @Override
  public boolean onSessionFinished(VoxelAppDialog.FinishReason reason, int millis) {
    heard.add("finished " + reason);
    return false;
  }
}
