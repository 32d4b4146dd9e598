package com.belriza.api.model;

import org.json.JSONObject;

/**
 * An ad campaign: its id and how it is introduced before its session.
 */
public class CampaignInfo {
  /**
   * What is shown for the campaign: a static image, a blurred view of the app with a play
   * control, or the session itself.
   */
  public enum PrerollType {
    STATIC,
    BLURRED_APP,
    SESSION
  }

  private final long campaignId;
  private final PrerollType prerollType;
  private final String imageUrl;

  public CampaignInfo(long campaignId, PrerollType prerollType, String imageUrl) {
    this.campaignId = campaignId;
    this.prerollType = prerollType;
    this.imageUrl = imageUrl;
  }

  /**
   * Reads a campaign from its JSON form, for example
   * {"campaign_id":1,"preroll_type":"static","image_url":"https://..."}.
   */
  public static CampaignInfo fromJson(JSONObject json) {
    // A missing preroll_type means SESSION, and "blurred_app" maps to BLURRED_APP. An unknown type
    // throws IllegalArgumentException. A missing campaign_id reads as 0, and a missing image_url
    // as null.
    return new CampaignInfo(json.optLong("campaign_id"),
        PrerollType.valueOf(json.optString("preroll_type", "session").toUpperCase()),
        json.optString("image_url", null));
  }

  public long getCampaignId() {
    return campaignId;
  }

  public PrerollType getPrerollType() {
    return prerollType;
  }

  /**
   * @return the URL of the static preroll's image, or null
   */
  public String getImageUrl() {
    return imageUrl;
  }
}
