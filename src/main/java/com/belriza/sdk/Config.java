package com.belriza.sdk;

import android.content.res.Resources;

/**
 * Facts about the device reported with events.
 */
public class Config {
  /**
   * @return "tablet" for a screen at least 600dp wide on its shortest side, else "phone"
   */
  public static String getFormFactor() {
    // Reads the system configuration, so it needs no Context.
    return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "phone";
  }
}
