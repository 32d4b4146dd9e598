package com.belriza.sdk;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;

/**
 * Hears the life of a session, on the main thread.
 */
public interface SessionListener {
  /**
   * The first frame of the session arrived.
   */
  void onSessionStarted(AppInfo appInfo, CampaignInfo campaignInfo);

  /**
   * The session could not be set up; the code is one of {@link PlayerEngine.ErrorCode}.
   */
  void onSessionFailed(int code, String msg);

  /**
   * The session ended after the given time.
   */
  void onSessionFinished(int timeMs);
}
