package com.belriza.api.model;

import org.json.JSONObject;

/**
 * Information about the app hosted in a session.
 */
public class AppInfo {
  private final int orientation;

  public AppInfo(int orientation) {
    this.orientation = orientation;
  }

  /**
   * Reads the app info from its JSON form.
   */
  public static AppInfo fromJson(JSONObject json) {
    // A missing orientation reads as 0.
    return new AppInfo(json.optInt("orientation", 0));
  }

  /**
   * @return the orientation of the app, in degrees clockwise
   */
  public int getOrientation() {
    return orientation;
  }
}
