package com.tordetec.appsponsorsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.tordetec.appsponsorsdk.utils.IOUtils;
import com.belriza.sdk.VoxelSDK;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Core APIs of the MNG SDK.
 *
 */
public class PopupAd {
  enum AdState {
    MNGAdStateCreated,
    MNGAdStateLoading,
    MNGAdStateLoaded,
    MNGAdStateDisplayed, 
    MNGAdStatePreLoading
  }
  
  // log tag
  private static final String TAG = "PopupAd";

  // request code used when starting the ad activity
  public static final int AD_WILL_DISAPPEAR_CODE = 10000;

  /**
   * Ad event listener interface.
   * <p/>
   * Objects implementing this interface can subscribe to be notified on important ad events such as
   * ad loading complete, click or closed event happened.
   *
   */
  public interface PopupAdListener {
    void didCacheInterstitial(); // called when the ad response has been cached

    void didFailToLoad(Exception e); // if there is a problem trying to load the ad

    void didClickInterstitial(); // called if ad is clicked

    void didCloseInterstitial(); // when the interstitial has been dismissed

    void willDisappear(); // triggered right before the interstitial is dismissed

    void willAppear(); // triggered right before the interstitial is shown
  }

  private static final int DEFAULT_WIDTH = 200;
  private static final int DEFAULT_HEIGHT = 200;
  private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

  // parameters
  private boolean isTestMode = false;
  private String zoneId;

  /**
   * Non-null means a response is waiting to be shown. showAd clears it after starting the
   * activity, and also when the html is empty, so the next request goes to the server again.
   */
  private static String cachedResponse;
  private Context context;
  private static LinkedList<BasicNameValuePair> appInfoPairs;
  private static String keywords;
  public static Map<String,String> adImageMap;
  
  public static PopupAdListener popupAdListener;
  private AdManager manager;

  /**
   * The load state is static, so every PopupAd instance shares it, along with the cached response,
   * the listener, the keywords, the request pairs and the image map.
   */
  public static AdState state = AdState.MNGAdStateCreated;
  public static boolean autoDisplay = false;
  private String customFrame;
  
  private int parentOrientation = Configuration.ORIENTATION_UNDEFINED;
  private int parentRotation = Surface.ROTATION_0;
  // the orientation the activity requested before the ad forced its own
  private int originalOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

  /**
   * Receives the Context and zoneId.
   *
   * @param context Context
   * @param zoneId  zoneId
   */
  public PopupAd(Context context, String zoneId) {
    this.context = context;
    this.zoneId = zoneId;
    // The constructor replaces the shared pair list, keywords and image map. Targeting values set
    // through an earlier instance are dropped.
    appInfoPairs = new LinkedList<BasicNameValuePair>();
    keywords = "";
    adImageMap = new HashMap<String,String>();
    // A request starts as soon as the ad is built. Calling presentAd right away only sets
    // autoDisplay, because the state is already PreLoading.
    load();
  }
  
  /**
   * Pre-loads the ad so that it is ready the next time presentAd() is called.
   * 
   */
  public void load() {
	  state = AdState.MNGAdStatePreLoading;
	  new RequestTask().execute(); 
  }
  
  /**
   * If the ad is cached, show it. Otherwise attempt to cache it and show it as soon as loaded.
   * 
   */
  public void presentAd() {
    
    // Loading and PreLoading only mark the ad for display when the running request finishes. Only
    // Created starts a new request.
    switch (state) {
    case MNGAdStateCreated:
      autoDisplay = true;
      state = AdState.MNGAdStateLoading;
      new RequestTask().execute(); 
      break;
    case MNGAdStateLoading:
        autoDisplay = true;
        break;
    case MNGAdStateLoaded:
      showAd();
      break;
    case MNGAdStateDisplayed:
      showAd();
      break;
    case MNGAdStatePreLoading:
      autoDisplay = true;
      break;
    default:
      break;
    }
  }

  /**
   * Sets the PopupAd in test mode.
   */
  public void testMode(boolean testMode) {
    isTestMode = testMode;
  }
  
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void makeRequest() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      StrictMode.ThreadPolicy policy = 
          new StrictMode.ThreadPolicy.Builder().permitAll().build();
      StrictMode.setThreadPolicy(policy);
    } 
    
    parentOrientation = context.getResources().getConfiguration().orientation;
    // The orientation pair is added on every request and never removed, so repeated loads send
    // duplicate "orient" entries.
    if (parentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
      // add its orientation
      appInfoPairs.add(new BasicNameValuePair("orient", "l"));
    }
    else {
      appInfoPairs.add(new BasicNameValuePair("orient", "p"));
    }
    
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    parentRotation = display.getRotation();

    
    manager = new AdManager(context);
    // add params
    manager.setTestMode(isTestMode);
    manager.setAppInfoPairs(appInfoPairs);
    manager.setKeywords(keywords);
    manager.setInterstitialView(true);
    // set the request to the server
    HttpPost httpRequest = manager.serverRequest(zoneId);

    // if we have cachedResponse then we should not call the server again
    if (cachedResponse != null) {
      PopupAd.state = AdState.MNGAdStateLoaded;
      if (autoDisplay) {
        showAdOnMainThread();
      }
      Log.i(TAG, "makeRequest: Using cached content");
    } else {
      Log.i(TAG, "makeRequest: NOT Using cached content");

      // make the call to the server
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
        // disable keep-alive on old platforms
        System.setProperty("http.keepAlive", "false");
      }
      try {
        HttpURLConnection connection = (HttpURLConnection) httpRequest.getURI().toURL().openConnection();
        connection.setDoOutput(true);
        
        // Execute HTTP Post Request
        HttpEntity entity = httpRequest.getEntity();
        entity.writeTo(connection.getOutputStream());
        entity.writeTo(System.out);
        // Pass it to IOUtils for String conversion
        String response = IOUtils.toString(connection.getInputStream());
        connection.disconnect();
        //Read String response
        if (response != null && response != "") {
          cachedResponse = response;
          
          if (popupAdListener != null) {
            popupAdListener.didCacheInterstitial();
          }
          // cache the images
          if (state == AdState.MNGAdStatePreLoading)
            cacheAdImage(response);
          else
          {
            PopupAd.state = AdState.MNGAdStateLoaded;
            
            if (autoDisplay)
              showAdOnMainThread();
          }
          // The custom frame image is cached separately. Its callback stores the image but never
          // triggers display.
          try {
            JSONObject jsonObject = new JSONObject(response);
            customFrame = jsonObject.optString("custom_frame","");
          
            if (customFrame != null && !customFrame.equals("")) {
              // load image into cache
              ImageCacheTask imageTask = new ImageCacheTask(new ImageCacheTask.ImageCacheTaskCallback() {

                @Override
                public void onTaskDone(String strUrl, String strEncoded) {
                  setImageCache(strUrl,strEncoded);
                }
              });
    
              imageTask.execute(customFrame);
            }
            
          } catch (JSONException e) {
            Log.w(TAG, "Unable to parse response as json. Response: " + cachedResponse);
          }
        }
      }
      catch (MalformedURLException e) {
        e.printStackTrace();
      }
      catch (IOException e) {
        e.printStackTrace();
        // The load failed, so a later presentAd requests again.
        PopupAd.state = AdState.MNGAdStateCreated;
        if (popupAdListener != null) {
          popupAdListener.didFailToLoad(e);
        }
      }
    }
  }

  /**
   * Shows the ad on the main thread, where the listener, the activity start and the orientation
   * belong, if it is still waiting to be shown by then.
   */
  private void showAdOnMainThread() {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (autoDisplay) {
          showAd();
        }
      }
    });
  }

  /**
   * Starts an activity that will display the ad.
   *
   * This methods checks the response of the server, sets the configuration of the view and then fire the ad to 
   * be displayed.
   * 
   */
  private void showAd() {
    // Cleared first, so a later callback that checks autoDisplay does not show the ad a second
    // time.
    autoDisplay = false;
    String html = "";
    int width = DEFAULT_WIDTH;
    int height = DEFAULT_HEIGHT;
    String orientation;
    Boolean forceRotate = false;
    String win_url = "";
    String external_args = "";
    String click_url = "";
    
    try {
      if (cachedResponse != null) {
        // get the params from the json response
        Activity activity = context instanceof Activity ? (Activity) context : null;
        JSONObject jsonObject = new JSONObject(cachedResponse);
        html = jsonObject.optString("html", "");
        width = jsonObject.optInt("width", DEFAULT_WIDTH);
        height = jsonObject.optInt("height", DEFAULT_HEIGHT);
        orientation = jsonObject.optString("orientation", "both");
        win_url = jsonObject.optString("win_url", "");
        external_args = jsonObject.optString("external_args", "");
        click_url = jsonObject.optString("click_url", "");

        // get current activity orientation
        int tempOrientation = context.getResources().getConfiguration().orientation;
        
        // force the orientation requested by the ad, on an activity
        if (activity != null && orientation.equals("landscape") && tempOrientation != Configuration.ORIENTATION_LANDSCAPE) {
          forceRotate = true;
          originalOrientation = activity.getRequestedOrientation();
          // parentOrientation now holds an ActivityInfo.SCREEN_ORIENTATION_* constant instead of
          // the Configuration value stored in makeRequest. The activity receives whichever one was
          // last assigned.
          parentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
          activity.setRequestedOrientation(parentOrientation);
        }
        else if (activity != null && orientation.equals("portrait") && tempOrientation != Configuration.ORIENTATION_PORTRAIT) {
          forceRotate = true;
          originalOrientation = activity.getRequestedOrientation();
          parentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
          activity.setRequestedOrientation(parentOrientation);
        }
        
        // VoxelSDK Start
        JSONObject external_args_json = new JSONObject(external_args.length() > 0 ? external_args : "{}");
        int voxel_campaign_id = external_args_json.optInt("VXLClientConnectionOptionCampaignId", 0);
        int voxel_interstitial_enabled = external_args_json.optInt("VXLInterstitialEnabled", 0);
        
        // The Voxel campaign is prepared only when both values are positive, and the campaign id
        // must be present for either to matter.
        if (voxel_campaign_id > 0) 
        {
      	  VoxelSDK.initialize(context, "YOUR_VOXEL_APP_ID", "YOUR_VOXEL_APP_SECRET");
      	  if (voxel_interstitial_enabled > 0) {
      		  VoxelSDK.prepareCampaign(voxel_campaign_id);
      	  }
        }
        // VoxelSDK End
        
      }
    }
    catch (JSONException e) {
      if (popupAdListener != null) {
        popupAdListener.didFailToLoad(e);
      }
    }

    // Empty html, whether it was missing, the JSON failed to parse or nothing was cached, resets
    // to Created and reports a failure instead of showing.
    if (html.length() > 0)
    {
      state = AdState.MNGAdStateDisplayed;
      // html is not well formed try to fix it.
      if (!html.contains("<html>")) {
        html = "<html><head><style type=\"text/css\">* {-webkit-tap-highlight-color: transparent;}</style>" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" /></head><body style=\"margin:0px;\">" +
            html + "</body></html>";
      }

      // setup the intent activity
      Intent intent = new Intent(context, PopupAdActivity.class);
      intent.putExtra("html", html);
      intent.putExtra("width", width);
      intent.putExtra("height", height);
      intent.putExtra("orientation", parentOrientation);
      intent.putExtra("rotation", parentRotation);
      intent.putExtra("force_rotate", forceRotate);
      intent.putExtra("win_url", win_url);
      intent.putExtra("external_args", external_args);
      intent.putExtra("click_url", click_url);
      intent.putExtra("custom_frame", customFrame);
      // clean response
      cachedResponse = null;

      if (popupAdListener != null) {
        popupAdListener.willAppear();
      }
      
      // manager is set in makeRequest. If showAd runs before any request has been made, this
      // throws a NullPointerException.
      manager.increaseSessionDepthCount(zoneId);
      
      // Only an Activity can receive the result under AD_WILL_DISAPPEAR_CODE and get the fade
      // transition.
      if (context instanceof Activity) {
        Activity activity = (Activity)context;
        activity.startActivityForResult(intent, AD_WILL_DISAPPEAR_CODE);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
      }
      else {
        // pass intent to the caller context activity
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
      }
      
      
      if (forceRotate) {
        Runnable unlockOrientationTask = new Runnable() {
          @Override
          public void run() {
            unlockOrientation();
          }
        };
        // The forced orientation is released after a fixed 6 seconds, timed by the shared
        // single-thread scheduler, whether or not the ad is still showing.
        worker.schedule(unlockOrientationTask, 6L, TimeUnit.SECONDS);
      }
      
    }
    else {
      // something went wrong clean cached content
      PopupAd.state = AdState.MNGAdStateCreated;
      cachedResponse = null;
      if (popupAdListener != null) {
        popupAdListener.didFailToLoad(new Exception("HTML Content Empty. Can not display Ad."));
      }
    }
  }

  public static String getSDKVersion() {
    return AdManager.MNG_SDK_VERSION;
  }

  public PopupAdListener getPopupAdListener() {
    return popupAdListener;
  }

  public void setPopupAdListener(PopupAdListener popupAdListener) {
    PopupAd.popupAdListener = popupAdListener;
  }
  
  /**
   * In case that you want to reuse an instance of the ad you are able to restore the current state,
   * after the creation of a new ad cache. 
   * 
   */
  public void resetState()
  {
    // Only the shared state changes. A cached response, if any, is still used by the next request.
    PopupAd.state = AdState.MNGAdStateCreated;
  }

  /**
   * Resets the requested orientation, scheduled six seconds after the ad was shown.
   *
   * After the ad had been displayed forcing its orientation we need to give the parent back the
   * orientation it requested before, on its main thread.
   *
   */
  private void unlockOrientation() {
    final Activity activity = (Activity)context;
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        activity.setRequestedOrientation(originalOrientation);
      }
    });
  }
  
  /**
   * Sends information on the user's country as request parameter.
   * 
   * @param country
   *   Country
   */
  public void setCountry(String country) {
    // Each setter appends a pair. Calling one twice sends the key twice, and the list is replaced
    // when a new PopupAd is constructed.
    appInfoPairs.add(new BasicNameValuePair("country", country));
  }
  
  
  /**
   * Sends information on the user's region as request parameter.
   * @param region
   *   Region
   */
  public void setRegion(String region) {
    appInfoPairs.add(new BasicNameValuePair("region", region));
  }
  
  
  /**
   * Sends information on the user's metro as request parameter.
   * @param metro
   *   Metro
   */
  public void setMetro(String metro) {
    appInfoPairs.add(new BasicNameValuePair("metro", metro));
  }
  
  
  /**
   * Sends information on the user's city as request parameter.
   * @param city
   *   City
   */
  public void setCity(String city) {
    appInfoPairs.add(new BasicNameValuePair("city", city));
  }
  
  
  /**
   * Sends information on the user's zip code as request parameter.
   * @param zip
   *   Zip code
   */
  public void setZip(String zip) {
    appInfoPairs.add(new BasicNameValuePair("zip", zip));
  }
  
  
  /**
   * Sends information on the user's gender as request parameter.
   * @param gender
   *   Gender
   */
  public void setGender(String gender) {
    appInfoPairs.add(new BasicNameValuePair("gender", gender));
  }
  
  
  /**
   * Sends information on the user's year of birth as request parameter.
   * @param yob
   *   Year of birth
   */
  public void setYob(String yob) {
    appInfoPairs.add(new BasicNameValuePair("yob", yob));
  }
  
  
  /**
   * Sends an updated piece of information on the user's country as request parameter.
   * @param country
   *   Country
   */
  public void setUCountry(String country) {
    appInfoPairs.add(new BasicNameValuePair("u_country", country));
  }
  
  
  /**
   * Sends an updated piece of information on the user's update city as request parameter.
   * @param city
   *   City
   */
  public void setUCity(String city) {
    appInfoPairs.add(new BasicNameValuePair("u_city", city));
  }
  
  
  /**
   * Sends an updated piece of information on the user's update zip code as request parameter.
   * @param zip
   *   Zip code
   */
  public void setUZip(String zip) {
    appInfoPairs.add(new BasicNameValuePair("u_zip", zip));
  }
    
  /**
   * Set the user-provided keywords used to help define the type of ad that should be delivered.
   * @param str
   *   Keywords
   */
  public void setKeywords(String str) {
    // Read only when makeRequest builds the next request.
    keywords = str;
  }
  
  /**
   * Only the first <img> src in the html is fetched. If there is none, an empty URL is passed to
   * the image task.
   */
  public void cacheAdImage(String json)
  {
    String strUrl = "";
    
    try {
      JSONObject jsonObject = new JSONObject(json);
      
      String html = jsonObject.optString("html", "");
      
      // process html
      
      String imgRegex = "<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
      
      // create a Pattern object
      Pattern r = Pattern.compile(imgRegex);
      
      // now create matcher object.
      Matcher m = r.matcher(html);
      if (m.find( )) {
         strUrl = m.group(1);
      }

      ImageCacheTask imageTask = new ImageCacheTask(new ImageCacheTask.ImageCacheTaskCallback() {

        @Override
        public void onTaskDone(String strUrl, String strEncoded) {
          setImageCache(strUrl,strEncoded);
          // The ad is shown once the image is cached, but only if presentAd was called during the
          // preload.
          if (autoDisplay)
            showAd();
        }
      });

      imageTask.execute(strUrl);
    
    } catch (JSONException e) {
      e.printStackTrace();
      Log.i(TAG, "pre_cache  JSONException: " + e.getMessage());
      return;
    }
    finally {
      // This runs before the image task finishes. A preload therefore ends in Created, and a later
      // presentAd issues a new request, which then uses the cached response.
      if (state != AdState.MNGAdStateLoaded)
        state = AdState.MNGAdStateCreated;
   }
  }
  
  private void setImageCache(String imageUrl, String encodedData)
  {
    // The first stored encoding for a URL is kept, and later ones are ignored.
    if (!adImageMap.containsKey(imageUrl))
      adImageMap.put(imageUrl, encodedData);
  }
  
  private String getImageCache(String imageUrl)
  {
    String strEncoded = "";
    // The != "" test compares references. An empty string from elsewhere still reaches the map
    // lookup, and a missing URL returns "".
    if (imageUrl != "" && adImageMap.containsKey(imageUrl))
      strEncoded = adImageMap.get(imageUrl);
    
    return strEncoded;
  }
  
  /**
   * Runs makeRequest off the calling thread. The result and progress callbacks are unused.
   */
  private class RequestTask extends AsyncTask<String, Integer, String>{
    @Override
    protected String doInBackground(String... params) {
      postData();
      return null;
    }

    @Override
    protected void onPostExecute(String result) {

    }

    @Override
    protected void onProgressUpdate(Integer... progress) {

    }

    public void postData() {
      makeRequest();
    }
  }
}
