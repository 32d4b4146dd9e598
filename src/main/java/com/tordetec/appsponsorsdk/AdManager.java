package com.tordetec.appsponsorsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Utility class that generates proper POST requests to the Ad Server.
 * 
 */
public class AdManager {
    private static String MNG_HOSTNAME = System.getProperty("tordetec.bidder.host", "bidder.example");
    private static final String MNG_TEST_HOSTNAME = "bidder-dev.example";
    private static final boolean INTERNAL_TESTING = false;
    private static final String HOSTNAME = INTERNAL_TESTING ? MNG_TEST_HOSTNAME : MNG_HOSTNAME;
    
    private static String MNG_AD_PATH = "2/bid";
    
    public static String MNG_SDK_VERSION = "2.1.8";
    
    public double locLatitude;
    public double locLongitude;
    
    private static final String PREFERENCE_DATA_NAME = "PrefTordeTecSDKData";
    
    private Context context;
    private String keywords = "";
    private LinkedList<BasicNameValuePair> appInfoPairs;
    private boolean isInterstitial;
    private boolean testMode;

    public AdManager(Context context) {
        this.context = context;
        this.isInterstitial = true;
    }
    
    /**
     * Builds up and returns an HTTPPost object.
     */
    public HttpPost serverRequest(String zoneId) {
        String url = String.format("https://%s/%s", HOSTNAME, MNG_AD_PATH);
        // Hashtable throws on null keys or values, so every value put here must be non-null. A
        // later put with the same name replaces an earlier one.
        Map<String, String> m = new Hashtable<String, String>();
        
        // Get the device DPID
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && androidId.length() > 0) {
            // The ID "abc123" is sent as "and:abc123". A null or empty ID omits dpid.
            m.put("dpid", "and:"+androidId);
        }
        
        // Add zone ID
        m.put("zid", Uri.encode(zoneId));

        // Add SDK Version
        m.put("sdkv", MNG_SDK_VERSION);

        // Device info
        m.put("make", Build.MANUFACTURER);
        m.put("model", Build.MODEL);
        
        // Size and device entries go in before appInfoPairs, so a caller pair with the same name
        // replaces them.
        LinkedList<BasicNameValuePair> currentSizeAttrs = queryStringComponentCurrentSize();
        LinkedList<BasicNameValuePair> deviceInfoAttrs = queryStringComponentDeviceInformation();
        for (BasicNameValuePair attr : currentSizeAttrs) {
            m.put(attr.getName(), attr.getValue());
        }
        for (BasicNameValuePair attr : deviceInfoAttrs) {
            m.put(attr.getName(), attr.getValue());
        }
        
        // setAppInfoPairs must have been called first. This step appends lat/lon to this request's
        // copy of the pairs, so it has to run before the loop below reads them.
        setLastKnownLocation();
        
        // Reads the stored depth without advancing it; only increaseSessionDepthCount advances it.
        // Like lat/lon, "sd" goes into this request's copy of the pairs, never the caller's list.
        appInfoPairs.add(new BasicNameValuePair("sd", Integer.toString(getSessionDepthCount(zoneId))));
        
        for (BasicNameValuePair pair : appInfoPairs) {
            m.put(pair.getName(), pair.getValue());
        }
        
        if (isTestMode()) {
            m.put("test", "1");
        }
        
        url = String.format("https://%s/%s", MNG_HOSTNAME, MNG_AD_PATH);
        
        BasicNameValuePair timeZone = queryStringComponentTimeZone();
        m.put(timeZone.getName(), timeZone.getValue());
        
        BasicNameValuePair keywords = queryStringComponentKeywords();
        if (keywords != null) {
            m.put(keywords.getName(), keywords.getValue());
        }
        
        HttpPost reqPost = new HttpPost(url);
        try {
            // The body is one flat JSON object with all values as strings, for example
            // {"sdkv":"2.1.8","os":"Android",...}, encoded as UTF-8.
            ByteArrayEntity jsonReq = new ByteArrayEntity( new JSONObject(m ).toString().getBytes("UTF-8") );
            reqPost.setEntity(jsonReq);
        } catch (UnsupportedEncodingException e) { }
        return reqPost;
    }

    /**
     * (Helper Method) Returns the current content width and height in density-independent pixels,
     * falling back to the display size if the content view has not been measured yet.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private LinkedList<BasicNameValuePair> queryStringComponentCurrentSize() {
        float width = -1;
        float height = -1;
        // Only an Activity has a content view; other contexts use the display size.
        if (context instanceof Activity) {
            View view = ((Activity)context).findViewById(android.R.id.content);
            width = view.getMeasuredWidth();
            height = view.getMeasuredHeight();
        }
        // A view that has not been laid out measures 0, so the full display size is used instead.
        if (width < 1 || height < 1) {
            WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        	// getSize needs API 13; older devices use getWidth/getHeight.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            	Point size = new Point();
            	w.getDefaultDisplay().getSize(size);
        		width = size.x;
        		height = size.y;
        		Log.d("ApSDK", "level 13+ got device width "+String.valueOf(width)+"and height "+String.valueOf(height));
        	}
        	else {
        		Display d = w.getDefaultDisplay();
            	width = d.getWidth();
            	height = d.getHeight();
        		Log.d("ApSDK", "got device width "+String.valueOf(width)+"and height "+String.valueOf(height));
        	}
        	
        }
        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
        // Sent in dp: 1080 px at density 3.0 gives "360.0".
        width = width / metrics.density;
        height = height / metrics.density;
        

        LinkedList<BasicNameValuePair> size = new LinkedList<BasicNameValuePair>();
        size.add(new BasicNameValuePair("width", Float.toString(width)));
        size.add(new BasicNameValuePair("height", Float.toString(height)));
        return size;
    }
    
    /**
     * (Helper Method) Returns the keywords in query-string format.
     * Returns null if there aren't any.
     */
    private BasicNameValuePair queryStringComponentKeywords() {
        // split drops trailing empty strings, so "a,b," is sent as "a,b".
        String[] kwds = this.keywords.split(",");        
        
        if (kwds.length < 1) {
            return null;
        } else {
            return new BasicNameValuePair("keywords", TextUtils.join(",", kwds));
        }
    }

    /**
     * (Helper Method) Returns the device's time zone in query-string format.
     */
    private BasicNameValuePair queryStringComponentTimeZone() {
        // Locale.US keeps the RFC 822 offset in ASCII digits, for example "-0800" or "+0530".
        SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.US);
        return new BasicNameValuePair("tz", sdf.format(new Date()));
    }
    
    /**
     * (Helper Method) Returns the device's operating system and version.
     */
    private LinkedList<BasicNameValuePair> queryStringComponentDeviceInformation() {
        LinkedList<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("os", "Android"));
        params.add(new BasicNameValuePair("osv", Build.VERSION.RELEASE));
        // 1 for interstitial (the constructor's default), 0 otherwise.
        params.add(new BasicNameValuePair("instl", Integer.toString(this.isInterstitial ? 1 : 0)));
        params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
        
        return params;
    }
    
    // Getters and Setters
    public boolean isTestMode() {
        return testMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }
    
    public void setAppInfoPairs(LinkedList<BasicNameValuePair> pairs) {
        // A copy, so the location and session depth of one request never stay in the caller's list.
        this.appInfoPairs = new LinkedList<BasicNameValuePair>(pairs);
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setInterstitialView(boolean isInterstitial) {
        this.isInterstitial = isInterstitial;
    }
    
    /**
     * Increases the session depth count.
     */
    public int increaseSessionDepthCount(String zoneId) {
    	
    	int currentSessionCount = 1;
    	long currentEpoch = System.currentTimeMillis() / 1000;
    	// The session window is 1200 s. With stored "1000,3", a call at 1500 stores "1500,4"; a
    	// call at 2300 is outside the window and stores "2300,1".
    	int durationTime = 1200;
    	
    	SharedPreferences sdPrefs = context.getSharedPreferences(PREFERENCE_DATA_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor sdEditor = sdPrefs.edit();
    	
    	String sdCounts = sdPrefs.getString(zoneId, "");
    	if (sdCounts.length() > 0) {
    		String[] scVars = sdCounts.split(",");
    		// Anything other than exactly two fields restarts the depth at 1; non-numeric fields
    		// throw NumberFormatException.
    		if (scVars.length == 2) {
    			int lastEpoch = Integer.parseInt(scVars[0]);
    			int sdDepth = Integer.parseInt(scVars[1]);
    			
    			if ((currentEpoch - lastEpoch) < durationTime) {
    				// Means its within the session duration time, so increase depth count
    				currentSessionCount = sdDepth + 1;
    			}
    		}
    		
    	}
    	
    	sdEditor.putString(zoneId, new StringBuilder(String.valueOf(currentEpoch)).append(",").append(currentSessionCount).toString());
    	// commit writes synchronously, so getSessionDepthCount sees the new depth right away.
    	sdEditor.commit();
    	
    	return currentSessionCount;
    }
    
    /**
     * Returns the session depth count for a zone id.
     */
    private int getSessionDepthCount(String zoneId) {
    	int currentSessionCount = 1;
    	
    	SharedPreferences sdPrefs = context.getSharedPreferences(PREFERENCE_DATA_NAME, Context.MODE_PRIVATE);
    	String sdCounts = sdPrefs.getString(zoneId, "");
    	
    	// An absent entry, or one that does not have two fields, reports a depth of 1.
    	if (sdCounts.length() > 0) {
    		String[] scVars = sdCounts.split(",");
    		if (scVars.length == 2) {
    			currentSessionCount = Integer.parseInt(scVars[1]);
    		}
    	}
    	
    	return currentSessionCount;
    }
    
    /**
     * Utility method that sets the location class variables if it can find any location
     * points. This function will first try to get the GPS location and then the network
     * location.
     */
    @SuppressWarnings("unused")
	private void setLastKnownLocation() {
    	// Cleared first so a failed lookup never leaves coordinates from an earlier request.
    	this.locLatitude = 0;
    	this.locLongitude = 0;
    	Location loc = null;
    	
        LocationManager lm = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        
        // Get last GPS location.
        Location gpsLoc = null;
        try {
        	gpsLoc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
        	Log.d("ApSDK", "Failed to retrieve GPS location: access appears to be disabled.");
        } catch (IllegalArgumentException e) {
        	Log.d("ApSDK", "Failed to retrieve GPS location: device has no GPS provider.");
        }

        // Get last network location.
        Location netLoc = null;
        try {
        	netLoc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
        	Log.d("ApSDK", "Failed to retrieve network location: access appears to be disabled.");
        } catch (IllegalArgumentException e) {
        	Log.d("ApSDK", "Failed to retrieve network location: device has no network provider.");
        }

        // Save GPS or network location - if any.
        if ((gpsLoc != null) && (netLoc != null)) {
            // Both locations found. Save the most recent location.
            if (gpsLoc.getTime() > netLoc.getTime()) {
               	loc = gpsLoc;
             } else {
               	loc = netLoc;
             }
        } else if (gpsLoc != null) {
            // Only GPS location was found. Save it.
         	loc = gpsLoc;
        } else if (netLoc != null) {
            // Only network location was found. Save it.
         	loc = netLoc;
        }
        
        if (loc != null) {
        	this.locLongitude = loc.getLongitude();
        	this.locLatitude = loc.getLatitude();
        	
        	// A coordinate of exactly 0 on either axis counts as no fix, and neither lat nor lon
        	// is sent.
        	if (this.locLatitude != 0 && this.locLongitude != 0) {
        		this.appInfoPairs.add(new BasicNameValuePair("lat", Double.toString(this.locLatitude)));
            	this.appInfoPairs.add(new BasicNameValuePair("lon", Double.toString(this.locLongitude)));
        	}
        }
    }
}
