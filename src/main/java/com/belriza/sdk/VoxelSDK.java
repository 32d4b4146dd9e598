package com.belriza.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.belriza.api.ApiClient;
import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.ad.VoxelAppDialog;
import com.belriza.sdk.exceptions.UninitializedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * The main entry point to the Voxel SDK. This class is responsible
 * for initializing all of the necessary SDK components for use by
 * the application, including interstitial advertising and
 * session dialogs.
 * <p>
 * In order to utilize any components of the SDK, it is necessary to
 * initialize it with a developer token and secret key. The SDK is not
 * intended to be initialized more than once; therefore calling
 * {@link #initialize(Context, String, String)} multiple times will not have a
 * functional effect.
 * <p>
 * Ads can either be displayed as interstitials with
 * {@link #displayInterstitial(Context)}, or sessions can be run in a
 * {@link VoxelAppDialog} created with
 * {@link #createSessionDialog(Context, long)}.
 * <p>
 * This static class provides both initialization of SDK components,
 * as well as access to those components after initialized.
 */

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class VoxelSDK {
  /**
   * Tag used for every log line this class writes.
   */
  private static final String TAG = VoxelSDK.class.getSimpleName();

  // The version of the SDK reported to the API server
  public static final String VERSION = "1.3.4";

  // Campaign id overriding the campaign used for ads
  protected static Long overrideCampaignId;

  // One global application context used throughout the SDK
  private static Context appContext;

  // Global SDK components shared amongst child classes
  private static ApiClient apiClient;
  private static ConnectionMonitor connectionMonitor;
  private static AssetManager assetManager;
  private static AdManager adManager;

  // SDK Initialization Flag
  private static boolean isInitialized = false;

  /**
   * Initializes the foundation of the SDK by establishing the
   * structure that is used by other elements of the SDK. It
   * will initialize many components of the SDK which are either
   * network or disk bound.
   * @param context the activity context
   * @param token the unique developer id received after registering
   * @param secret the unique developer key received after registering
   */
  public static void initialize(Context context,
                                final String token,
                                final String secret) {
    // Prevents the SDK from initializing itself multiple times
    if (isInitialized) {
      // Later calls return without applying the new context, token or secret.
      return;
    } else {
      // The flag is set before any component is built, so a call made while a step below is
      // failing or incomplete still returns early.
      isInitialized = true;
    }

    // Only the application context is kept, so this static field does not hold onto an activity.
    appContext = context.getApplicationContext();
    apiClient = new ApiClient();
    apiClient.setToken(token);
    apiClient.setSecretKey(secret);

    // The Android ID is sent to the API server as the device id, together with the package name
    // and SDK version.
    String androidId = Settings.Secure.getString(
        appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    apiClient.setDeviceId(androidId);
    apiClient.setVersion(VoxelSDK.VERSION);
    apiClient.setBundleId(appContext.getPackageName());

    connectionMonitor = new ConnectionMonitor();
    connectionMonitor.startMonitoring(appContext);

    File assetRoot = new File(
        appContext.getCacheDir(), "vxl_assets");
    // A missing asset directory is only logged. assetManager then stays null and getAssetManager()
    // returns null.
    try {
      assetManager = new AssetManager(assetRoot);
      assetManager.fetchStaticAssets();
    } catch (FileNotFoundException e) {
      Log.e(TAG, "Could not initialize assets");
    }

    adManager = new AdManager();
    // The first ad is prefetched as soon as the SDK is initialized.
    adManager.fetch();
}

  /**
   * Resets all of the components set up by a previous
   * initialization of the SDK.
   */
  protected static void reset() {
    // Clearing apiClient also makes isInitialized() report false, so calls guarded by
    // ensureInitialization() throw until initialize() runs again.
    isInitialized = false;
    apiClient = null;
    connectionMonitor = null;
    assetManager = null;
    adManager = null;
    appContext = null;
    VoxelSDK.overrideCampaignId = null;
  }

  /**
   * Refetches an ad and rechecks connectivity. It throws UninitializedException before
   * initialize().
   */
  public static void prepare() {
    ensureInitialization();
    adManager.fetch();
    connectionMonitor.checkConnectivity();
  }

  /**
   * Pre-fetches the creative for the given campaign Id without
   * displaying the ad, and re-checks connectivity.
   *
   * @param campaignId the campaign to fetch
   */
  public static void prepareCampaign(long campaignId) {
    ensureInitialization();
    connectionMonitor.checkConnectivity();
    adManager.fetch(campaignId, null);
  }

  /**
   * Determines whether the Voxel SDK has been initialized.
   * @return boolean indicator which shows if the SDK is initialized
   */
  public static boolean isInitialized() {
    // This checks apiClient rather than the isInitialized flag. reset() clears both.
    return apiClient != null;
  }

  /**
   * Determines whether the current device has enough connectivity to
   * run a virtual session against the Voxel Rendering Engine. This
   * should be called before calling either
   * {@link VoxelSDK#displayInterstitial(Context)} or
   * {@link VoxelSDK#createSessionDialog(Context, long)}.
   * If the device is not connectable, connectivity is checked again.
   * @return whether the device has enough connectivity for session
   */
  public static boolean canRunSession() {
    ensureInitialization();

    // Only a negative answer triggers a recheck, so a later call can return true once connectivity
    // improves.
    if (connectionMonitor.isConnectable()) {
      return true;
    } else {
      connectionMonitor.checkConnectivity();
      return false;
    }
  }

  /**
   * Determines whether an interstitial ad can be displayed based on
   * {@link #canRunSession()}. If no ad has been prefetched yet, this
   * triggers a new prefetching attempt.
   * @return whether a session can be run for an interstitial ad
   */
  public static boolean canDisplayAd() {

    if (!canRunSession()) {
      return false;
    }

    // Trigger an async fetch in case an ad gets played
    if (!adManager.hasAd()) {
      adManager.fetch();
    }

    return true;
  }

  /**
   * Displays a full-screen interstitial dialog over the given activity context
   * using the next prefetched ad.
   *
   * @param context the activity context
   * @return whether an ad was displayed
   */
  public static boolean displayInterstitial(Context context) {
    return VoxelSDK.displayInterstitial(context, (VoxelAppDialog.StateListener) null);
  }

  /**
   * Same as {@link #displayInterstitial(android.content.Context)} but allows
   * callbacks of the ad state to be set.
   * @param context the activity context
   * @param adListener the callback listener
   * @return whether an ad was displayed
   */
  public static boolean displayInterstitial(Context context, final AdListener adListener) {
    VoxelAppDialog.StateListener stateListener = null;
    if (adListener != null) {
      // A wrapper listener is created only when a caller listener is given. Otherwise null is
      // passed through.
      stateListener = new VoxelAppDialog.StateListener() {
        @Override
        public void onSessionStarted() {
        }

        @Override
        public boolean onSessionFinished(
            VoxelAppDialog.FinishReason reason, int millis) {
          adListener.onAdFinished();
          // Returning false from onSessionFinished is the wrapper's fixed answer, whatever the
          // finish reason.
          return false;
        }
      };
    }
    boolean displayed = VoxelSDK.displayInterstitial(context, stateListener);
    // onAdDisplayed fires only when a dialog was actually shown, and it fires after show().
    if (displayed && adListener != null) {
      adListener.onAdDisplayed();
    }
    return displayed;
  }

  /**
   * Same as {@link #displayInterstitial(android.content.Context)} but allows
   * callbacks of the ad state to be set.
   * @param context the activity context
   * @param stateListener the callback listener
   * @return whether an ad was displayed
   */
  public static boolean displayInterstitial(
      Context context, VoxelAppDialog.StateListener stateListener) {
    ensureInitialization();
    return displayInterstitial(
        context, VoxelSDK.adManager.getNextAd(), stateListener);
  }

  public static void displayInterstitial(final Context context,
      long campaignId, final VoxelAppDialog.StateListener stateListener) {
    // The dialog is shown from the fetch callback. The return value of that display call is
    // discarded, so the caller gets no result.
    ensureInitialization();
    VoxelSDK.adManager.fetch(campaignId, 
      new AdManager.AdFetchListener() {
        @Override
        public void onAdFetched(CampaignInfo campaignInfo) {
          VoxelSDK.displayInterstitial(context, campaignInfo, stateListener);
        }
    });
  }

  /**
   * Displays a full-screen interstitial dialog over the given activity context
   * for the given creative, either as a static preroll or as a session dialog.
   *
   * @param context the activity context
   * @param adInfo the creative asset for the interstitial
   * @param stateListener the callback listener
   * @return whether an ad was displayed
   */

  protected static boolean
  displayInterstitial(Context context,
                      CampaignInfo adInfo,
                      VoxelAppDialog.StateListener stateListener) {
    // With no creative available nothing is shown, and the ad is not recorded as displayed.
    if (adInfo == null) {
      return false;
    }

    if (adInfo.getPrerollType() == CampaignInfo.PrerollType.STATIC) {
      final VoxelStaticPreroll dialog;
      try {
        dialog = new VoxelStaticPreroll(context, adInfo);
      } catch (FileNotFoundException e) {
        // A static preroll whose creative file is missing shows nothing and returns false.
        return false;
      }
      dialog.setStateListener(stateListener);
      dialog.show();
    } else {
      // The cast relies on createSessionDialog always building a VoxelAppDialogImpl.
      VoxelAppDialogImpl dialog = (VoxelAppDialogImpl)
          VoxelSDK.createSessionDialog(context, adInfo.getCampaignId());
      dialog.setStateListener(stateListener);
      if (adInfo.getPrerollType() == CampaignInfo.PrerollType.BLURRED_APP) {
        dialog.showBlurredPreroll(adInfo);
      } else {
        dialog.show();
      }
    }

    // The ad is recorded as displayed only after a dialog has been shown.
    adManager.displayedAd(adInfo);
    return true;
  }

  /**
   * Returns a VoxelAppDialog which is used to start interactive sessions
   * against the Voxel rendering server based on the app configuration
   * built from the campaignId parameter.
   * @param context the activity context
   * @param campaignId the campaign id
   * @return the dialog object which can be initiated
   */
  public static VoxelAppDialog createSessionDialog(Context context, long campaignId) {
    VoxelAppConfig appConfig = new VoxelAppConfig();
    appConfig.setCampaignId(campaignId);
    return createSessionDialog(context, appConfig);
  }

  /**
   * Throws UninitializedException before initialize(). Otherwise it returns an unshown dialog that
   * already holds the given config.
   */
  public static VoxelAppDialog createSessionDialog(Context context, VoxelAppConfig appConfig) {
    ensureInitialization();
    VoxelAppDialogImpl dialog = new VoxelAppDialogImpl(context);
    dialog.setAppConfig(appConfig);
    return dialog;
  }

  protected static void ensureInitialization() {
    if (!isInitialized()) {
      throw new UninitializedException();
    }
  }

  /**
   * Throws UninitializedException when the SDK has not been initialized, or after reset().
   */
  protected static ApiClient getApiClient() {
    VoxelSDK.ensureInitialization();
    return apiClient;
  }

  /**
   * Returns null before initialize(), since it does not check initialization.
   */
  protected static ConnectionMonitor getConnectionMonitor() {
    return VoxelSDK.connectionMonitor;
  }

  public static AssetManager getAssetManager() {
    return assetManager;
  }

  protected static AdManager getAdManager() {
    return VoxelSDK.adManager;
  }

  protected static void reportEvent(String event,
                                    CampaignInfo campaignInfo) {
    reportEvent(event, campaignInfo, null);
  }

  protected static void reportEvent(String event,
                                    CampaignInfo campaignInfo,
                                    Map<String, Object> additionalParams) {
    Map<String, Object> params = new HashMap<String, Object>();
    // The extra params are copied first, so the event, campaign_id and form_factor keys always
    // overwrite any of the same name.
    if (additionalParams != null) {
      params.putAll(additionalParams);
    }
    params.put("event", event);
    if (campaignInfo != null) {
      params.put("campaign_id", campaignInfo.getCampaignId());
    }
    params.put("form_factor", Config.getFormFactor());

    ReportEventTask task = new ReportEventTask();
    task.execute(params);
  }

  private static class ReportEventTask
      extends AsyncTask<Map<String, Object>, Void, Void> {
    @Override
    protected Void doInBackground(
        Map<String, Object>... eventParams) {
      // A task executed with no arguments does nothing.
      if (eventParams.length == 0) {
        return null;
      }
      Map<String, Object> params = eventParams[0];
      VoxelSDK.getApiClient().reportEvent(params);
      return null;
    }
  }

  public interface AdListener {
    public void onAdDisplayed();
    public void onAdFinished();
  }
}
