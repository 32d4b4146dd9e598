package com.belriza.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Named timers of a session, reported as its metrics.
 */
public class SessionStats {
  private final Map<String, Long> started = new HashMap<String, Long>();
  private final Map<String, Object> stats = new HashMap<String, Object>();

  public SessionStats(Context context) {
  }

  public synchronized void startTimerFor(String name) {
    // Restarting a timer replaces its start time.
    started.put(name, System.currentTimeMillis());
  }

  /**
   * Records the milliseconds since the timer of that name started; an unstarted timer is ignored.
   */
  public synchronized void finishTimerFor(String name) {
    // Removed, so a second finish without a restart records nothing.
    Long start = started.remove(name);
    if (start != null) {
      stats.put(name, System.currentTimeMillis() - start);
    }
  }

  /**
   * @return the finished timers, name to milliseconds
   */
  public synchronized Map<String, Object> getStats() {
    // A copy, so callers can neither change the stats nor see later timers land in it.
    return new HashMap<String, Object>(stats);
  }
}
