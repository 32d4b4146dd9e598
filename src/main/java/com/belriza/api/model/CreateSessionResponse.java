package com.belriza.api.model;

import org.json.JSONObject;

/**
 * The API server's answer to a session request.
 */
public class CreateSessionResponse {
  private boolean success;
  private long sessionId;
  private String sessionToken;
  private String host;
  private int startPort;
  private AppInfo appInfo;
  private CampaignInfo campaignInfo;

  /**
   * Reads the answer from its JSON form.
   */
  public static CreateSessionResponse fromJson(JSONObject json) {
    CreateSessionResponse response = new CreateSessionResponse();
    // Missing fields read as false, 0 or null rather than failing, so callers should check
    // isSuccess first.
    response.success = json.optBoolean("success");
    response.sessionId = json.optLong("session_id");
    response.sessionToken = json.optString("session_token", null);
    response.host = json.optString("host", null);
    // A missing start_port reads as 0.
    response.startPort = json.optInt("start_port");
    JSONObject app = json.optJSONObject("app");
    // App and campaign are null when their objects are absent.
    response.appInfo = app == null ? null : AppInfo.fromJson(app);
    JSONObject campaign = json.optJSONObject("campaign");
    response.campaignInfo = campaign == null ? null : CampaignInfo.fromJson(campaign);
    return response;
  }

  public boolean isSuccess() {
    return success;
  }

  public long getSessionId() {
    return sessionId;
  }

  public String getSessionToken() {
    return sessionToken;
  }

  /**
   * @return the host of the session's VM
   */
  public String getHost() {
    return host;
  }

  /**
   * @return the VM's TCP port; its UDP port is the next one
   */
  public int getStartPort() {
    return startPort;
  }

  public AppInfo getAppInfo() {
    return appInfo;
  }

  public CampaignInfo getCampaignInfo() {
    return campaignInfo;
  }
}
