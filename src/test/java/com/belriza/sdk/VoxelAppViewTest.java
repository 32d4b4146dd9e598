/*
 * Runs VoxelAppView against the server from VoxelFixture. Each test initializes the SDK, lays out
 * and starts a view, then polls with await until the listener's entries or the server's recorded
 * sessions and requests show the expected state. The tests cover lifecycle, touch input, failure
 * and listener cases.
 */
package com.belriza.sdk;

import static com.belriza.sdk.VoxelFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;

import com.belriza.server.VoxelServer;
import com.belriza.util.RotationUtils;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VoxelAppViewTest {
  @Rule
  public VoxelFixture fixture = new VoxelFixture();

  /**
   * JUnit makes a new test instance per test, so entries never carry over between tests.
   */
  private final RecordingListener listener = new RecordingListener();

  /** Lays out a 200x100 view of campaign 3 and starts it, with the listener added. */
  private VoxelAppView startedView() throws Exception {
    fixture.initialize();
    VoxelAppView view = new VoxelAppView(fixture.activity);
    // The exact 200x100 size is what touches are normalized against: a touch at 50,25 becomes
    // 0.25,0.25.
    view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, 200, 100);
    view.addSessionListener(listener);
    view.setAppConfig(3);
    view.start();
    return view;
  }

  /**
   * Builds a single-pointer event with zero times and meta state, and recycles it after dispatch
   * because MotionEvent instances are pooled.
   */
  private static void touch(View view, int action, float x, float y) {
    MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
    view.dispatchTouchEvent(event);
    event.recycle();
  }

  @Test
  public void startRunsASessionThatStopEnds() throws Exception {
    VoxelAppView view = startedView();
    await(() -> listener.heard.contains("started 3"));
    assertEquals(VoxelAppView.State.STARTED, view.getState());
    VoxelServer.Session session = fixture.server.getSessions().get(0);
    assertTrue(session.connected);
    assertEquals(90, view.getControlRotation());

    view.stop();
    assertEquals(VoxelAppView.State.STOPPED, view.getState());
    // STOPPED is set at once, but the server-side close and the finished callback come later,
    // hence the poll.
    await(() -> session.closed && listener.heard.contains("finished"));
    // Metrics and log reports for session 1 are expected only after the stop.
    await(() -> fixture.server.getRequests().toString().contains("/sessions/1/metrics"));
    assertTrue(fixture.server.getRequests().toString().contains("/sessions/1/log"));
  }

  @Test
  public void touchesReachTheVmNormalized() throws Exception {
    VoxelAppView view = startedView();
    await(() -> listener.heard.contains("started 3"));
    touch(view, MotionEvent.ACTION_DOWN, 50, 25);
    touch(view, MotionEvent.ACTION_MOVE, 100, 50);
    touch(view, MotionEvent.ACTION_UP, 150, 75);
    VoxelServer.Session session = fixture.server.getSessions().get(0);
    // Events can arrive in any order, so the test waits for all three and sorts them by sequence
    // before comparing.
    await(() -> session.events.size() == 3);

    List<JSONObject> events = new ArrayList<JSONObject>(session.events);
    Collections.sort(events, Comparator.comparingInt(e -> e.optInt("sequence")));
    // Each entry is type, x, y and reliable: down (0) and up (2) are expected reliable, move (1)
    // not. x is 50/200 = 0.25, 100/200 = 0.5 and 150/200 = 0.75, and y is the same over a height
    // of 100.
    String[] expected = {"0 0.25 0.25 true", "1 0.5 0.5 false", "2 0.75 0.75 true"};
    for (int i = 0; i < 3; i++) {
      JSONObject touch = events.get(i).getJSONObject("touch").getJSONArray("touches").getJSONObject(0);
      assertEquals(expected[i], touch.getInt("type") + " " + touch.getDouble("x") + " "
          + touch.getDouble("y") + " " + events.get(i).getBoolean("reliable"));
    }
  }

  @Test
  public void startWithoutAConfigThrows() throws Exception {
    fixture.initialize();
    try {
      new VoxelAppView(fixture.activity).start();
      fail("no IllegalStateException");
    } catch (IllegalStateException expected) {
    }
  }

  @Test
  public void aSecondStartWhileStartingSendsNoSecondRequest() throws Exception {
    VoxelAppView view = startedView();
    // The second start comes without waiting for the first session, so it falls while the view is
    // still starting.
    view.start();
    await(() -> listener.heard.contains("started 3"));
    assertEquals(1, fixture.server.getSessions().size());
  }

  @Test
  public void aWrongSecretFailsTheSessionAtTheApi() throws Exception {
    // The server does not accept this secret for TOKEN, so the API call fails and no VM session is
    // opened.
    VoxelSDK.initialize(fixture.activity, VoxelFixture.TOKEN, "wrong secret");
    VoxelAppView view = new VoxelAppView(fixture.activity);
    view.addSessionListener(listener);
    view.setAppConfig(3);
    view.start();
    await(() -> listener.heard.contains("failed " + PlayerEngine.ErrorCode.API_CONNECT)
        && view.getState() == VoxelAppView.State.FAILED);
    assertTrue(fixture.server.getSessions().isEmpty());
  }

  @Test
  public void aStopWhileStartingKeepsTheViewStopped() throws Exception {
    VoxelAppView view = startedView();
    view.stop();
    CountDownLatch requested = new CountDownLatch(1);
    // The latch counts down only after earlier tasks on AsyncTask's serial executor have run, so
    // start work queued there has finished before the state is checked.
    AsyncTask.SERIAL_EXECUTOR.execute(requested::countDown);
    assertTrue(requested.await(10, TimeUnit.SECONDS));
    VoxelFixture.idle();
    assertEquals(VoxelAppView.State.STOPPED, view.getState());
  }

  @Test
  public void aViewRestartsAfterItsSurfaceIsDestroyed() throws Exception {
    VoxelAppView view = startedView();
    await(() -> listener.heard.contains("started 3"));
    view.surfaceDestroyed(null);
    assertEquals(VoxelAppView.State.STOPPED, view.getState());
    view.setAppConfig(3);
    view.start();
    // A lastIndexOf above 0 demands a "started 3" entry later than the first one.
    await(() -> fixture.server.getSessions().size() == 2 && listener.heard.lastIndexOf("started 3") > 0);
    touch(view, MotionEvent.ACTION_DOWN, 50, 25);
    // The touch must reach the second session, at index 1, not the closed first one.
    VoxelServer.Session session = fixture.server.getSessions().get(1);
    await(() -> session.events.size() == 1);
  }

  @Test
  public void aRemovedListenerHearsNothing() throws Exception {
    VoxelAppView view = startedView();
    // The listener is removed before the session starts, so it should hear neither the start nor
    // the finish.
    view.removeSessionListener(listener);
    RecordingListener other = new RecordingListener();
    view.addSessionListener(other);
    await(() -> other.heard.contains("started 3"));
    view.stop();
    await(() -> other.heard.contains("finished"));
    assertTrue(listener.heard.isEmpty());
  }

  @Test
  public void theControlRotationTurnsAnOverlay() throws Exception {
    VoxelAppView view = startedView();
    await(() -> listener.heard.contains("started 3"));
    View overlay = new View(fixture.activity);
    // For the view's 90-degree rotation, applyRotation is expected to return true and set an
    // animation; for 360, a full turn, it is expected to return false and leave no animation.
    assertTrue(RotationUtils.applyRotation(overlay, view.getControlRotation()));
    assertTrue(overlay.getAnimation() != null);
    assertTrue(!RotationUtils.applyRotation(overlay, 360));
    assertEquals(null, overlay.getAnimation());
  }
}
