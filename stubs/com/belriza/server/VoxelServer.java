/*
 * Stand-in for the Voxel API server and its session VMs (the real servers cannot be had here).
 * Plain Java on loopback with ephemeral ports, started in-process by the tests and the example.
 *
 * The API (JSON over HTTP under /v1) knows the apps' token/secret pairs it was started with and
 * refuses (401) a request whose X-Voxel-Signature is not the HMAC-SHA256 of its body keyed by the
 * token's secret; it records the requests it accepts. It serves three campaigns (1: a static
 * image, which it also serves and lists as a static asset; 2: a blurred-app preroll; 3: a plain
 * session), the next ad in that rotation, the datacenter list, and sessions on its VM, and takes
 * event, log and metrics posts.
 *
 * The VM takes a session token on a TCP line (closing on an unknown one), sends one frame (a
 * 4-byte length and its bytes), records the JSON lines it then receives (reliable events) and the
 * "token\njson" datagrams on its port + 1 (unreliable events), and ends the session when the
 * client closes.
 */
package com.belriza.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * The Voxel API server and VM stand-in.
 */
public class VoxelServer {
  /** A session made by the API, and what its VM received. */
  public static class Session {
    public final long id;
    public final String token;
    public final long campaignId;
    /** The events the VM received, each with "reliable" set to how it came. */
    public final List<JSONObject> events = new CopyOnWriteArrayList<JSONObject>();
    public volatile boolean connected;
    public volatile boolean closed;

    Session(long id, String token, long campaignId) {
      this.id = id;
      this.token = token;
      this.campaignId = campaignId;
    }
  }

  private static final String[] PREROLLS = {"static", "blurred_app", "session"};

  private final Map<String, String> apps;
  private final InetAddress loopback = InetAddress.getLoopbackAddress();
  private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
  private final List<String> requests = new CopyOnWriteArrayList<String>();
  private HttpServer http;
  private ServerSocket vm;
  private DatagramSocket vmDatagrams;
  private int adRequests;

  /**
   * @param apps the apps' secrets by token
   */
  public VoxelServer(Map<String, String> apps) {
    this.apps = apps;
  }

  /**
   * Starts the API and the VM on ephemeral loopback ports.
   */
  public VoxelServer start() throws IOException {
    for (int tries = 0; vmDatagrams == null; tries++) {
      vm = new ServerSocket(0, 50, loopback);
      try {
        vmDatagrams = new DatagramSocket(vm.getLocalPort() + 1, loopback);
      } catch (IOException e) {
        vm.close();
        if (tries == 20) {
          throw e;
        }
      }
    }
    http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
    http.createContext("/v1", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        try {
          serve(exchange);
        } catch (JSONException e) {
          reply(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
    });
    http.start();
    daemon(new Runnable() {
      @Override
      public void run() {
        acceptVmConnections();
      }
    });
    daemon(new Runnable() {
      @Override
      public void run() {
        receiveDatagrams();
      }
    });
    return this;
  }

  public void stop() throws IOException {
    http.stop(0);
    vm.close();
    vmDatagrams.close();
  }

  /** @return the API's base URL, for the system property belriza.api.url */
  public String getUrl() {
    return "http://127.0.0.1:" + http.getAddress().getPort() + "/v1";
  }

  public List<Session> getSessions() {
    return Collections.unmodifiableList(sessions);
  }

  /** @return the accepted requests, each as "METHOD path body" */
  public List<String> getRequests() {
    return Collections.unmodifiableList(requests);
  }

  private static void daemon(Runnable runnable) {
    Thread thread = new Thread(runnable, "voxel-server");
    thread.setDaemon(true);
    thread.start();
  }

  private void serve(HttpExchange exchange) throws IOException, JSONException {
    byte[] body = readAll(exchange.getRequestBody());
    String secret = apps.get(exchange.getRequestHeaders().getFirst("X-Voxel-Token"));
    if (secret == null || !hmac(secret, body).equals(
        exchange.getRequestHeaders().getFirst("X-Voxel-Signature"))) {
      reply(exchange, 401, new byte[0]);
      return;
    }
    String path = exchange.getRequestURI().getPath().substring("/v1".length());
    String method = exchange.getRequestMethod();
    requests.add(method + " " + path + " " + new String(body, StandardCharsets.UTF_8));
    if (method.equals("GET") && path.equals("/ads/next")) {
      synchronized (this) {
        json(exchange, campaign(adRequests++ % PREROLLS.length + 1));
      }
    } else if (method.equals("GET") && path.matches("/campaigns/[1-3]")) {
      json(exchange, campaign(Long.parseLong(path.substring("/campaigns/".length()))));
    } else if (method.equals("GET") && path.equals("/assets/static")) {
      json(exchange, new JSONObject().put("assets", new JSONArray().put(imageUrl(1))));
    } else if (method.equals("GET") && path.equals("/images/campaign-1.png")) {
      reply(exchange, 200, png(0x2E7D32));
    } else if (method.equals("GET") && path.equals("/datacenters")) {
      json(exchange, new JSONObject().put("datacenters", new JSONArray()
          .put(new JSONObject().put("name", "loopback-vm").put("host", "127.0.0.1").put("port", vm.getLocalPort()))
          .put(new JSONObject().put("name", "loopback-api").put("host", "127.0.0.1")
              .put("port", http.getAddress().getPort()))));
    } else if (method.equals("POST") && path.equals("/sessions")) {
      long campaignId = new JSONObject(new String(body, StandardCharsets.UTF_8)).getLong("campaign_id");
      Session session = new Session(sessions.size() + 1, UUID.randomUUID().toString(), campaignId);
      sessions.add(session);
      json(exchange, new JSONObject().put("success", true).put("session_id", session.id)
          .put("session_token", session.token).put("host", "127.0.0.1").put("start_port", vm.getLocalPort())
          .put("app", new JSONObject().put("orientation", campaignId == 3 ? 90 : 0))
          .put("campaign", campaign(campaignId)));
    } else if (method.equals("POST")
        && (path.equals("/events") || path.matches("/sessions/\\d+/(log|metrics)"))) {
      json(exchange, new JSONObject().put("ok", true));
    } else {
      reply(exchange, 404, new byte[0]);
    }
  }

  private String imageUrl(long campaignId) {
    return getUrl() + "/images/campaign-" + campaignId + ".png";
  }

  private JSONObject campaign(long campaignId) throws JSONException {
    JSONObject campaign = new JSONObject().put("campaign_id", campaignId)
        .put("preroll_type", PREROLLS[(int) campaignId - 1]);
    if (campaignId == 1) {
      campaign.put("image_url", imageUrl(campaignId));
    }
    return campaign;
  }

  /** @return a small solid PNG of the colour, such as the static campaign's image */
  public static byte[] png(int rgb) throws IOException {
    BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 64; y++) {
      for (int x = 0; x < 64; x++) {
        image.setRGB(x, y, rgb);
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  private static String hmac(String secret, byte[] body) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      StringBuilder hex = new StringBuilder();
      for (byte b : mac.doFinal(body)) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  private static void json(HttpExchange exchange, JSONObject json) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    reply(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8));
  }

  public static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private Session session(String token) {
    for (Session session : sessions) {
      if (session.token.equals(token)) {
        return session;
      }
    }
    return null;
  }

  private void acceptVmConnections() {
    while (!vm.isClosed()) {
      try {
        final Socket client = vm.accept();
        daemon(new Runnable() {
          @Override
          public void run() {
            runSession(client);
          }
        });
      } catch (IOException e) {
        return;
      }
    }
  }

  private void runSession(Socket client) {
    Session session = null;
    try (Socket socket = client) {
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
      session = session(in.readLine());
      if (session == null) {
        return;
      }
      session.connected = true;
      byte[] frame = ("frame of campaign " + session.campaignId).getBytes(StandardCharsets.UTF_8);
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      out.writeInt(frame.length);
      out.write(frame);
      out.flush();
      for (String line; (line = in.readLine()) != null; ) {
        session.events.add(new JSONObject(line).put("reliable", true));
      }
    } catch (IOException | JSONException e) {
      // The client went away: the session ends as if it had closed.
    }
    if (session != null) {
      session.closed = true;
    }
  }

  private void receiveDatagrams() {
    byte[] buffer = new byte[65536];
    while (!vmDatagrams.isClosed()) {
      try {
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        vmDatagrams.receive(packet);
        String[] parts = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\n", 2);
        Session session = session(parts[0]);
        if (session != null && parts.length == 2) {
          session.events.add(new JSONObject(parts[1]).put("reliable", false));
        }
      } catch (IOException | JSONException e) {
        if (vmDatagrams.isClosed()) {
          return;
        }
      }
    }
  }
}
