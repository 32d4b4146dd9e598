package com.belriza.api;

import android.util.Log;

import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.CreateSessionResponse;
import com.belriza.sdk.VoxelAppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Client of the Voxel API server: JSON over HTTP. Every request carries the developer token, the
 * device id, the SDK version and the bundle id, and an HMAC-SHA256 of its body keyed by the
 * developer secret. The base URL is read from the system property {@code belriza.api.url}.
 */
public class ApiClient {
  private static final String TAG = ApiClient.class.getSimpleName();

  /**
   * The API server's base URL, unless the system property {@code belriza.api.url} names another.
   */
  public static final String DEFAULT_API_URL = "https://api.belriza.example/v1";

  /**
   * This is read once per instance, so setting the property later has no effect on clients that
   * already exist.
   */
  private final String baseUrl = System.getProperty("belriza.api.url", DEFAULT_API_URL);
  private String token;
  private String secretKey;
  private String deviceId;
  private String version;
  private String bundleId;

  public void setToken(String token) {
    this.token = token;
  }

  public void setSecretKey(String secretKey) {
    this.secretKey = secretKey;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public void setBundleId(String bundleId) {
    this.bundleId = bundleId;
  }

  /**
   * Asks for a new session of the config's campaign.
   */
  public CreateSessionResponse createSession(VoxelAppConfig config) throws IOException {
    JSONObject body = new JSONObject();
    try {
      body.put("campaign_id", config.getCampaignId());
      body.put("datacenters", new JSONArray(config.getDatacenters()));
    } catch (JSONException e) {
      // JSONException is wrapped, so callers handle IOException alone.
      throw new IOException(e);
    }
    return CreateSessionResponse.fromJson(json(send("POST", url("/sessions"), body)));
  }

  /**
   * Reports an ad event; a failure is only logged.
   */
  public void reportEvent(Map<String, Object> params) {
    post("/events", new JSONObject(params));
  }

  /**
   * Logs a freeform event of a session; a failure is only logged.
   */
  public void logSessionEvent(long sessionId, String sessionToken, Map<String, Object> params) {
    JSONObject body = new JSONObject(params);
    try {
      // With the Android JSONObject, a null token removes the key rather than storing a null
      // value.
      body.put("session_token", sessionToken);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    post("/sessions/" + sessionId + "/log", body);
  }

  /**
   * Records the metrics of a session.
   */
  public void updateSessionMetrics(long sessionId, String sessionToken, boolean success,
                                   Map<String, Object> stats) throws IOException {
    try {
      JSONObject body = new JSONObject().put("session_token", sessionToken)
          .put("success", success).put("stats", new JSONObject(stats));
      // Unlike post(), a failure here reaches the caller.
      send("POST", url("/sessions/" + sessionId + "/metrics"), body);
    } catch (JSONException e) {
      throw new IOException(e);
    }
  }

  /**
   * @return the next ad to show, or null when there is none
   */
  public CampaignInfo getNextAd() throws IOException {
    byte[] answer = send("GET", url("/ads/next"), null);
    // An empty body, such as that of a 204 answer, means there is no ad.
    return answer.length == 0 ? null : CampaignInfo.fromJson(json(answer));
  }

  /**
   * @return the campaign with the given id
   */
  public CampaignInfo getCampaign(long campaignId) throws IOException {
    return CampaignInfo.fromJson(json(send("GET", url("/campaigns/" + campaignId), null)));
  }

  /**
   * @return the URLs of the static assets the SDK keeps cached
   */
  public List<String> getStaticAssets() throws IOException {
    JSONArray assets = json(send("GET", url("/assets/static"), null)).optJSONArray("assets");
    List<String> urls = new ArrayList<String>();
    // A missing "assets" array gives an empty list.
    for (int i = 0; assets != null && i < assets.length(); i++) {
      urls.add(assets.optString(i));
    }
    return urls;
  }

  /**
   * @return the datacenters, each as {"name", "host", "port"}
   */
  public JSONArray getDatacenters() throws IOException {
    JSONArray datacenters = json(send("GET", url("/datacenters"), null)).optJSONArray("datacenters");
    return datacenters == null ? new JSONArray() : datacenters;
  }

  /**
   * Downloads the URL into the file.
   */
  public void download(String fileUrl, File target) throws IOException {
    // The full URL is used as given, not the base URL, but it still carries the Voxel headers and
    // signature.
    byte[] data = send("GET", fileUrl, null);
    // send() throws before the file is opened, so a failed request never touches the target.
    try (OutputStream out = new FileOutputStream(target)) {
      out.write(data);
    }
  }

  private String url(String path) {
    return baseUrl + path;
  }

  private void post(String path, JSONObject body) {
    try {
      send("POST", url(path), body);
    } catch (IOException e) {
      // Failures are swallowed, so reportEvent and logSessionEvent never throw IOException.
      Log.w(TAG, "Could not post to " + path + ": " + e.getMessage());
    }
  }

  private static JSONObject json(byte[] data) throws IOException {
    try {
      return new JSONObject(new String(data, StandardCharsets.UTF_8));
    } catch (JSONException e) {
      throw new IOException("Malformed answer from the API server", e);
    }
  }

  /**
   * @return the hex HMAC-SHA256 of the body, keyed by the secret
   */
  private String sign(byte[] body) throws IOException {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      // String.valueOf turns an unset secret into the text "null" rather than throwing.
      mac.init(new SecretKeySpec(String.valueOf(secretKey).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      StringBuilder hex = new StringBuilder();
      for (byte b : mac.doFinal(body)) {
        // Each byte becomes two lowercase hex digits, so a byte of -1 gives "ff" and the 32-byte
        // MAC gives 64 characters.
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
  }

  /**
   * Sends a request and returns the body of a 2xx answer; anything else throws IOException.
   */
  private byte[] send(String method, String requestUrl, JSONObject body) throws IOException {
    // A request without a body signs an empty payload.
    byte[] payload = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
    HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
    try {
      connection.setRequestMethod(method);
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      // An unset field is sent as the text "null" rather than failing the request.
      connection.setRequestProperty("X-Voxel-Token", String.valueOf(token));
      connection.setRequestProperty("X-Voxel-Device", String.valueOf(deviceId));
      connection.setRequestProperty("X-Voxel-Version", String.valueOf(version));
      connection.setRequestProperty("X-Voxel-Bundle", String.valueOf(bundleId));
      // The signature covers exactly the bytes written below.
      connection.setRequestProperty("X-Voxel-Signature", sign(payload));
      if (body != null) {
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
          out.write(payload);
        }
      }
      int status = connection.getResponseCode();
      // Any answer outside 200 to 299 throws, and its body is never read.
      if (status < 200 || status > 299) {
        throw new IOException(method + " " + requestUrl + " answered " + status);
      }
      try (InputStream in = connection.getInputStream()) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads to the end of the stream; an empty body gives an empty array.
        for (int n; (n = in.read(buffer)) > 0; ) {
          data.write(buffer, 0, n);
        }
        return data.toByteArray();
      }
    } finally {
      // The connection is released even when a step above throws.
      connection.disconnect();
    }
  }
}
