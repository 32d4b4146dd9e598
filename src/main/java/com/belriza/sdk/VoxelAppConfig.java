/*
 * Holds a campaign id, zero until set, and a list of datacenter names. The setter keeps the
 * caller's list itself and the getter returns it, so changes by either side show through.
 */
package com.belriza.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * What a session runs: the campaign, and the datacenters preferred for it.
 */
public class VoxelAppConfig {
  private long campaignId;
  private List<String> datacenters = new ArrayList<String>();

  public long getCampaignId() {
    return campaignId;
  }

  public void setCampaignId(long campaignId) {
    this.campaignId = campaignId;
  }

  public List<String> getDatacenters() {
    return datacenters;
  }

  public void setDatacenters(List<String> datacenters) {
    this.datacenters = datacenters;
  }

  @Override
  public String toString() {
    return "VoxelAppConfig{campaignId=" + campaignId + ", datacenters=" + datacenters + "}";
  }
}
