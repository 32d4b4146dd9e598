package com.belriza.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belriza.api.ApiClient;
import com.belriza.api.model.CampaignInfo;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches ads from the API server in the background and keeps the next one to show.
 */
public class AdManager {
  private static final String TAG = AdManager.class.getSimpleName();

  /**
   * Hears, on the main thread, the campaign that a fetch brought.
   */
  public interface AdFetchListener {
    void onAdFetched(CampaignInfo campaignInfo);
  }

  /**
   * A single thread runs fetches one at a time, in the order asked, and the last to finish sets
   * nextAd.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * It is written on the executor thread and read by callers on other threads.
   */
  private volatile CampaignInfo nextAd;

  /**
   * Fetches the next ad: the campaign of {@link VoxelSDK#overrideCampaignId} when it is set.
   */
  public void fetch() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          ApiClient api = VoxelSDK.getApiClient();
          Long override = VoxelSDK.overrideCampaignId;
          // The override is read once per fetch. A failed fetch leaves the previous nextAd in
          // place.
          nextAd = override != null ? api.getCampaign(override) : api.getNextAd();
        } catch (IOException e) {
          Log.w(TAG, "Could not fetch an ad: " + e.getMessage());
        }
      }
    });
  }

  /**
   * Fetches the campaign and hands it to the listener, or keeps it as the next ad when the
   * listener is null.
   */
  public void fetch(final long campaignId, final AdFetchListener listener) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          final CampaignInfo campaign = VoxelSDK.getApiClient().getCampaign(campaignId);
          if (listener == null) {
            // With no listener, the fetched campaign replaces the next ad.
            nextAd = campaign;
          } else {
            // The listener is always called on the main thread.
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                listener.onAdFetched(campaign);
              }
            });
          }
        } catch (IOException e) {
          Log.w(TAG, "Could not fetch campaign " + campaignId + ": " + e.getMessage());
        }
      }
    });
  }

  public boolean hasAd() {
    return nextAd != null;
  }

  /**
   * @return the next ad, or null when none has been fetched
   */
  public CampaignInfo getNextAd() {
    return nextAd;
  }

  /**
   * Reports the ad as displayed and fetches the next one.
   */
  public void displayedAd(CampaignInfo campaignInfo) {
    // It is cleared only if it is still the same instance, so an ad fetched in the meantime is
    // kept.
    if (nextAd == campaignInfo) {
      nextAd = null;
    }
    VoxelSDK.reportEvent("ad_displayed", campaignInfo);
    fetch();
  }
}
