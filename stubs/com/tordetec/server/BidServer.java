/*
 * Stand-in for the AppSponsor bid server (the real server cannot be had here): HTTPS on loopback
 * with an ephemeral port, started in-process by the tests and the example. Its certificate is the
 * keystore committed in stubs/, which it reads from the javax.net.ssl.trustStore settings that
 * make the clients trust it.
 *
 * POST /2/bid answers an ad computed from the request: a size fitting the request's width and
 * height, the orientation asked by "orient", a test ad when "test" is 1, the zone in the html with
 * an <img> and a custom frame that it serves as small PNGs, win and click URLs whose hits it
 * records, and, only for a zone it was started with as a Voxel zone, external_args naming that
 * zone's Voxel campaign. An empty zone id gets an empty html.
 */
package com.tordetec.server;

import static com.belriza.server.VoxelServer.png;
import static com.belriza.server.VoxelServer.readAll;
import static com.belriza.server.VoxelServer.reply;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The bid server stand-in.
 */
public class BidServer {
  private final Map<String, Long> voxelZones;
  private final List<JSONObject> bids = new CopyOnWriteArrayList<JSONObject>();
  private final List<String> hits = new CopyOnWriteArrayList<String>();
  private HttpsServer https;

  /**
   * @param voxelZones the Voxel campaign of each Voxel zone
   */
  public BidServer(Map<String, Long> voxelZones) {
    this.voxelZones = voxelZones;
  }

  public BidServer start() throws Exception {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keyStore.load(in, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keys.getKeyManagers(), null, null);
    https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    https.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        try {
          serve(exchange);
        } catch (JSONException e) {
          reply(exchange, 400, e.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
    });
    https.start();
    return this;
  }

  public void stop() {
    https.stop(0);
  }

  /** @return the host and port, for the system property tordetec.bidder.host */
  public String getHost() {
    return "127.0.0.1:" + https.getAddress().getPort();
  }

  /** @return the bid requests received */
  public List<JSONObject> getBids() {
    return Collections.unmodifiableList(bids);
  }

  /** @return the win and click URL hits, each as "win zone" or "click zone" */
  public List<String> getHits() {
    return Collections.unmodifiableList(hits);
  }

  private void serve(HttpExchange exchange) throws IOException, JSONException {
    String path = exchange.getRequestURI().getPath();
    String query = String.valueOf(exchange.getRequestURI().getQuery());
    if (path.equals("/2/bid") && exchange.getRequestMethod().equals("POST")) {
      JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
      bids.add(request);
      reply(exchange, 200, bid(request).toString().getBytes(StandardCharsets.UTF_8));
    } else if (path.equals("/img/ad.png")) {
      reply(exchange, 200, png(0x1565C0));
    } else if (path.equals("/img/frame.png")) {
      reply(exchange, 200, png(0xF9A825));
    } else if ((path.equals("/win") || path.equals("/click")) && query.startsWith("zid=")) {
      hits.add(path.substring(1) + " " + query.substring(4));
      reply(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
    } else {
      reply(exchange, 404, new byte[0]);
    }
  }

  private JSONObject bid(JSONObject request) throws JSONException {
    String zone = request.optString("zid", "");
    if (zone.isEmpty()) {
      return new JSONObject().put("html", "");
    }
    String base = "https://" + getHost();
    boolean test = "1".equals(request.optString("test"));
    int width = (int) Math.min(320, Double.parseDouble(request.optString("width", "320")));
    int height = (int) Math.min(480, Double.parseDouble(request.optString("height", "480")));
    JSONObject externalArgs = new JSONObject();
    Long campaign = voxelZones.get(zone);
    if (campaign != null) {
      externalArgs.put("VXLClientConnectionOptionCampaignId", campaign).put("VXLInterstitialEnabled", 1);
    }
    return new JSONObject()
        .put("html", "<div>" + (test ? "Test ad" : "Ad") + " for zone " + zone + "<br><a href=\"" + base
            + "/click?zid=" + zone + "\"><img src=\"" + base + "/img/ad.png\"></a></div>")
        .put("width", width)
        .put("height", height)
        .put("orientation", "l".equals(request.optString("orient")) ? "landscape" : "portrait")
        .put("win_url", base + "/win?zid=" + zone)
        .put("click_url", base + "/click?zid=" + zone)
        .put("custom_frame", base + "/img/frame.png")
        .putOpt("external_args", campaign == null ? null : externalArgs);
  }
}
