/*
 * Tracks whether the device has a connected network and ranks datacenters by how fast a TCP
 * connection to each opens. startMonitoring stores the context and registers a receiver for
 * connectivity changes. It must run before any checkConnectivity call, which reads that context.
 * Each check that finds a connection queues one measurement on a single background thread. The
 * measurement swaps in a new sorted list, and getBestDatacenters hands that list out as is.
 */
package com.belriza.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Watches the device's connectivity and measures which datacenters answer fastest.
 */
public class ConnectionMonitor {
  private static final String TAG = ConnectionMonitor.class.getSimpleName();
  private static final int CONNECT_TIMEOUT_MS = 2000;

  /**
   * One worker thread, so queued measurements run one after another and the last one queued is the
   * last to write bestDatacenters.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private Context context;
  private volatile boolean connectable;
  /**
   * Empty until the first measurement succeeds; it is replaced whole and never changed in place,
   * so a reader sees either the old list or the new one.
   */
  private volatile List<String> bestDatacenters = new ArrayList<String>();

  /**
   * Measures now, and again whenever the connectivity changes.
   */
  public void startMonitoring(Context context) {
    // Must be set before the checkConnectivity call below, which reads it.
    this.context = context;
    context.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        checkConnectivity();
      }
    }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    // Measures once right away instead of waiting for the first broadcast.
    checkConnectivity();
  }

  /**
   * @return whether the last measurement found a connected network
   */
  public boolean isConnectable() {
    return connectable;
  }

  /**
   * Re-reads the network state and, when connected, re-measures the datacenters in the
   * background.
   */
  public void checkConnectivity() {
    ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = cm.getActiveNetworkInfo();
    // A null active network counts as not connectable; in that case no measurement runs and the
    // previous ranking is kept.
    connectable = network != null && network.isConnected();
    if (connectable) {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          measureDatacenters();
        }
      });
    }
  }

  /**
   * @return the names of the reachable datacenters, fastest to connect to first
   */
  public List<String> getBestDatacenters() {
    return bestDatacenters;
  }

  private void measureDatacenters() {
    try {
      // A failure fetching the list, or a missing "host", "port" or "name" key in any entry, lands
      // in the outer catch. That aborts the whole pass and leaves the previous ranking in place.
      JSONArray datacenters = VoxelSDK.getApiClient().getDatacenters();
      final Map<String, Long> connectTimes = new HashMap<String, Long>();
      for (int i = 0; i < datacenters.length(); i++) {
        JSONObject datacenter = datacenters.getJSONObject(i);
        // The start is taken before the InetSocketAddress is built, so the time includes resolving
        // the host name as well as the connect.
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
          socket.connect(new InetSocketAddress(datacenter.getString("host"),
              datacenter.getInt("port")), CONNECT_TIMEOUT_MS);
          // Two entries with the same name keep the later entry's time.
          connectTimes.put(datacenter.getString("name"), System.nanoTime() - start);
        } catch (IOException e) {
          Log.i(TAG, "datacenter unreachable: " + datacenter);
        }
      }
      // Only datacenters that connected are ranked, and none connecting gives an empty list;
      // example: a at 30 ms, b unreachable and c at 12 ms give [c, a].
      List<String> names = new ArrayList<String>(connectTimes.keySet());
      Collections.sort(names, new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
          return connectTimes.get(a).compareTo(connectTimes.get(b));
        }
      });
      // Published only after sorting finishes.
      bestDatacenters = names;
    } catch (Exception e) {
      Log.w(TAG, "Could not measure datacenters: " + e);
    }
  }
}
