package com.belriza.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.RelativeLayout;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CVMEvent;
import com.belriza.api.model.CVMTouch;
import com.belriza.api.model.CVMTouchEvent;
import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.CreateSessionResponse;
import com.belriza.util.Point;
import com.belriza.util.RotationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class responsible for drawing an instance of a Voxel app hosted on
 * the API VM. Touch events on the view will automatically be routed
 * to the underlying API VM.
 * <p>
 * The state of a <code>VoxelAppView</code> is managed by a state machine.
 * The state of the view will be represented by calling {@link #getState()}.
 * Valid state transitions are shown in the diagram below:
 * <p>
 *   <span>Stopped --&gt; Prepared --&gt; Starting --&gt; Started --&gt; Stopped</span><br>
 *   <span>Starting --&gt; Stopped</span><br>
 * <p>
 * A <code>VoxelAppView</code> subscribes to events from the surface
 * lifecycle of its drawing surface and stops its session when that
 * surface is destroyed.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class VoxelAppView extends RelativeLayout
                          implements SurfaceHolder.Callback, SessionListener {
  /**
   * Tag used for every log line this view writes.
   */
  public static final String TAG = VoxelAppView.class.getSimpleName();

  /**
   * The state of a <code>VoxelAppView</code> is managed by a state machine.
   * The state of the view will be represented by calling {@link #getState()}.
   * Valid state transitions are shown in the diagram below:
   * <p>
   *   <span>Stopped --&gt; Prepared --&gt; Starting --&gt; Started --&gt; Stopped</span><br>
   *   <span>Starting --&gt; Stopped</span><br>
   */
  public enum State {
    /**
     * Upon construction, a <code>VoxelAppView</code> will be in the
     * <code>STOPPED</code> state until a configuration is set with the
     * {@link #setAppConfig(VoxelAppConfig)} method. Calling {@link #stop()}
     * on a starting or started view also returns it to this state.
     */
    STOPPED,

    /**
     * Once an app configuration has been set, a <code>VoxelAppView</code>
     * will enter the <code>PREPARED</code> state. A view in this state can
     * transition to the <code>STARTING</code> state by calling the
     * {@link #start()} method.
     */
    PREPARED,

    /**
     * While a view is establishing a connection with the Voxel host
     * servers, it will be in the <code>STARTING</code> state. Calling
     * {@link #stop()} while a view is in this state will transition
     * to the <code>STOPPED</code> state.
     */
    STARTING,

    /**
     * Once the host servers have accepted the session request, the view
     * is transitioned to this state. Touch events are only forwarded to
     * the hosted session in this state. Calling {@link #stop()}
     * will transition out of this state.
     */
    STARTED,

    /**
     * An error occurred while trying to connect to the host servers.
     */
    FAILED
  };

  /**
   * Session token and id are filled in only after the API accepts a session request. The log and
   * metrics tasks send whatever value they hold at the time they run.
   */
  protected String mSessionToken;
  protected long mSessionId;

  /**
   * Sequence number stamped on each outgoing event. It starts at 1 and increases by one per touch
   * event sent.
   */
  private int mEventSequence;
  private VoxelAppConfig mAppConfig;

  private PlayerEngine mPlayerEngine;
  private GLSurfaceView mSurfaceView;

  /**
   * Ids of the pointers currently down. Each entry is reported as a press, drag or release on
   * every event until it is released.
   */
  private Set<Integer> mActivePointers;

  protected State mState;

  protected SessionStats mSessionStats;
  
  /**
   * Convenience constructor. Initializes the local environment.
   * @param context
   */
  public VoxelAppView(Context context) {
    super(context);
    initialize();
  }

  /**
   * Inflates the underlying drawing surface view.
   * @param context The application context
   * @param attrs The view's attributes
   */
  public VoxelAppView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize();
  }

  /**
   * Inflates the underlying drawing surface view.
   * @param context The application context
   * @param attrs The view's attributes
   * @param defStyle The default style
   */
  public VoxelAppView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialize();
  }

  /**
   * Initializes local state variables.
   */
  private void initialize() {
    createSubViews();

    // Post-incremented per event, so the first event sent carries 1, the next 2, and so on.
    mEventSequence = 1;
    mActivePointers = new HashSet<Integer>();
    mState = State.STOPPED;
    mSessionStats = new SessionStats(getContext());
  }

  /**
   * Sets the application config to be used when connecting to a host instance.
   *
   * Convenience method that builds a VoxelAppConfig for the given campaign.
   *
   * @param campaignId the campaign to be used
   */
  public void setAppConfig(int campaignId) {
    VoxelAppConfig config = new VoxelAppConfig();
    config.setCampaignId(campaignId);
    setAppConfig(config);
  }

  /**
   * Sets the current app config to value given. The state of the view
   * shall transition into the <code>PREPARED</code> state as a result
   * of this operation.
   *
   * @param appConfig the app configuration to use
   * @see VoxelAppConfig
   */
  public void setAppConfig(VoxelAppConfig appConfig) {
    mAppConfig = appConfig;
    // This moves the view to PREPARED from any state, including FAILED or STARTED, because the
    // current state is not checked.
    mState = State.PREPARED;
  }

  /**
   * Retrieves the current app configuration setting given by the user.
   * @return the app config of the view
   */
  public VoxelAppConfig getAppConfig() {
    return mAppConfig;
  }

  /**
   * Retrieves the current state of the view.
   * @return the current state of the view
   */
  public State getState() {
    return mState;
  }

  /**
   * Begins rendering the virtual environment represented by the
   * the view's app configuration. The state of the view shall
   * change to <code>STARTING</code> until the session has been
   * created, after which it changes to <code>STARTED</code>.
   * The view must be in the <code>PREPARED</code>state in order
   * to successfully call <code>start</code>.
   */
  public void start() {

    // Informs the session holder view to create a session and begin
    // rendering the Voxel app represented by the current app config.
    // Calling this method with a valid app config will cause the state
    // of the view to transition into the <code>STARTING</code> state.

    if (mState == State.STARTED || mState == State.STARTING) {
      // A repeated start while a session is starting or running does nothing. It does not create a
      // second session request.
      return;
    }

    // We should never call start without a valid app config
    if (mState != State.PREPARED) {
      // STOPPED and FAILED both land here. After stop() the config has to be set again before
      // start() succeeds.
      throw new IllegalStateException(
          "VoxelAppView has not been prepared");
    }

    // The state is set before the async request is launched, so a second start() during the
    // request returns early.
    mState = State.STARTING;
    // The touch listener is attached here and detached in stop() and surfaceDestroyed().
    // processEvent still drops touches until the state is STARTED.
    mSurfaceView.setOnTouchListener(mTouchEventHandler);
    // stop() pauses the surface and detaches it from the engine, so a restart resumes and
    // reattaches it.
    mSurfaceView.onResume();
    mPlayerEngine.setView(mSurfaceView);
    List<String> datacenters =
            VoxelSDK.getConnectionMonitor().getBestDatacenters();

    Log.i(TAG, "starting session with preferred DCs: " + datacenters);

    // The preferred datacenters are written into the shared config before the task receives it, so
    // the request carries the latest measurement.
    mAppConfig.setDatacenters(datacenters);

    CreateSessionTask task = new CreateSessionTask();
    task.execute(mAppConfig);

    logSessionEvent("requesting session with: " + mAppConfig);
  }

  /**
   * Stops all rendering of the app being hosted by the view.
   * Calling this method will cause the state of the view to
   * transition to the <code>STOPPED</code> state.
   * Note that calling this method while the view is in the
   * <code>PREPARED</code> state has no functional effect.
   */
  public void stop() {

    // Informs the view to deprecate its connection to the
    // current session.
    if (mState == State.STARTED || mState == State.STARTING) {
      // The state changes before the engine is stopped, so any touch that arrives during teardown
      // is dropped by processEvent.
      mState = State.STOPPED;
      // The surface view is kept, so a later start() can resume it.
      if (mSurfaceView != null) {
        mSurfaceView.setOnTouchListener(null);
        mSurfaceView.onPause();
      }

      // Detached from the engine after stopping it; start() sets it on the engine again.
      mPlayerEngine.stop();
      mPlayerEngine.setView(null);
    }
  }

  /**
   * Retrieves the rotation (in degrees) which should be applied to
   * controls mapped to this view, which rotates freely with the device
   * orientation. This allows on screen controls to be rotated properly
   * with the screen orientation, which is important for non-native device
   * orientations. Controls should always be rendered with an absolute
   * mapping to the orientation of the app. Returned value should be in
   * degrees clockwise and is normalized between 0 and 360.
   * <p>
   * This affects how overlays, such as joysticks,
   * should render (as well as the touch events they create)
   *
   * @return the rotation, in degrees, which controls should be rendered in
   */
  public int getControlRotation() {
    // Falls back to 0 degrees when the engine has no app info yet, for example before a session
    // has started.
    int appOrientation = 0;
    if (mPlayerEngine.getAppInfo() != null) {
      appOrientation = mPlayerEngine.getAppInfo().getOrientation();
    }
    // For example, an app orientation of 90 and a device rotation of 270 give -180, which
    // normalizes to 180.
    return RotationUtils.
        normalizeDegrees(appOrientation - mPlayerEngine.getDeviceRotation());
  }

  /**
   * Determines whether the player will use some sort of background blurring
   * when view loss is detected, especially during app initialization.
   * @param blurEnabled whether the view should blur on view loss
   */
  protected void setBlurEnabled(boolean blurEnabled) {
    mPlayerEngine.setBlurEnabled(blurEnabled);
  }

  /**
   * Determines whether the player will play audio from the hosted session.
   * @param audioEnabled whether the view should play audio
   */
  protected void setAudioEnabled(boolean audioEnabled) {
    mPlayerEngine.setAudioEnabled(audioEnabled);
  }

  /**
   * Logs a freeform event to track against the user and campaign
   * via the API server.
   * @param event message name
   */
  protected void logSessionEvent(String event) {
    LogSessionEventTask task = new LogSessionEventTask();
    task.execute(event);
  }

  /**
   * Adds the given session listener to the player engine
   * @param sessionListener the session listener to add
   */
  public void addSessionListener(SessionListener sessionListener) {
    mPlayerEngine.addSessionListener(sessionListener);
  }

  /**
   * Removes the given session listener from the player engine
   * @param sessionListener session listner to remove
   */
  public void removeSessionListener(SessionListener sessionListener) {
    mPlayerEngine.removeSessionListener(sessionListener);
  }

  /**
   * The engine renders only on demand (RENDERMODE_WHEN_DIRTY) with an OpenGL ES 2 context. This
   * view registers itself as a surface callback and as a session listener so it can record
   * metrics.
   */
  protected void createSubViews() {
    //create main views.
    mSurfaceView = new GLSurfaceView(getContext());
    mPlayerEngine = new PlayerEngine(
        getContext().getCacheDir().toString());
    mSurfaceView.setEGLContextClientVersion(2);
    mSurfaceView.setRenderer(mPlayerEngine);
    mSurfaceView.getHolder().addCallback(this);
    mSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

    //configure main views
    mPlayerEngine.setView(mSurfaceView);
    // The view listens to its own engine so that metrics and session events are reported on start,
    // failure and finish.
    addSessionListener(this);

    LayoutParams params = new LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    // Add everything to the view group. These will be added in the order
    // that they are entered, e.g. first added are at the bottom of
    // the view z-order.
    addView(mSurfaceView, params);
  }

  /**
   * Converts one MotionEvent into a single touch event that lists every active pointer, with each
   * pointer marked as press, drag or release.
   */
  private void processEvent(MotionEvent event) {

    // Any touches that we receive before starting the session are ignored.
    // The mTouchEventHandler should already ignore them, just double-checking
    if (mState != State.STARTED) {
      return;
    }

    CVMEvent cvmEvent = new CVMEvent();
    // touch event
    cvmEvent.setType(0);
    cvmEvent.setTimestamp(System.currentTimeMillis());
    // Post-increment, so the event is sent with the value held before this call.
    cvmEvent.setSequence(mEventSequence++);

    CVMTouchEvent touchEvent = new CVMTouchEvent();
    int act = event.getActionMasked();
    // This is the pointer the action refers to. For move events the action index is 0, so that
    // pointer is compared below but still gets type 1.
    int curPointerId = event.getPointerId(event.getActionIndex());
    boolean reliable = false;

    if (act == MotionEvent.ACTION_DOWN
        || act == MotionEvent.ACTION_POINTER_DOWN) {
      // New pointers are added before the loop so they are included in this event as a press.
      mActivePointers.add(curPointerId);
    }

    // Removals are collected and applied after the loop, because removing from the set while
    // iterating over it would throw.
    List<Integer> pointersToRemove = new ArrayList<Integer>();

    // Touch types: 0 = press, 1 = drag, 2 = release
    for (Integer pointerId : mActivePointers) {
      CVMTouch touch = new CVMTouch();

      touch.setIndex(pointerId);

      int pointerIndex = event.findPointerIndex(pointerId);
      // Convert from default [0-w,0-h] to normalized display coordinates [0-1,0-1].
      // Original Y-axis increases downwards, which is what we want.
      Point norm = mPlayerEngine.createNormalizedPoint(
          event.getX(pointerIndex), event.getY(pointerIndex));

      touch.setX(norm.x);
      touch.setY(norm.y);
      touch.setPressure(event.getPressure(pointerIndex));

      // Set default touch radius
      touch.setRadius(5);

      // UP and CANCEL end the gesture, so every remaining pointer is released in this one event.
      if (act == MotionEvent.ACTION_CANCEL
          || act == MotionEvent.ACTION_UP) {
        // cancel and up always remove all pointers
        touch.setType(2);
        // Presses and releases are sent reliably. Drags are sent unreliably, because a lost drag
        // is superseded by the next one.
        reliable = true;
        pointersToRemove.add(pointerId);
      } else if (curPointerId == pointerId) {
        switch (act) {
          case MotionEvent.ACTION_DOWN:
          case MotionEvent.ACTION_POINTER_DOWN:
            touch.setType(0);
            reliable = true;
            break;

          case MotionEvent.ACTION_POINTER_UP:
            touch.setType(2);
            pointersToRemove.add(pointerId);
            reliable = true;
            break;

          default:
            touch.setType(1);
            break;
        }
      } else {
        touch.setType(1);
      }
      touchEvent.addTouch(touch);
    }

    // A pointer released here is still reported once as a release in this event, and then no
    // longer appears in later events.
    mActivePointers.removeAll(pointersToRemove);
    cvmEvent.setTouchEvent(touchEvent);
    mPlayerEngine.sendEvent(cvmEvent, reliable);
  }

  /**
   * Receives touch events from the GLSurfaceView, encodes them
   * and forwards them to the host service.
   */
  View.OnTouchListener mTouchEventHandler = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      processEvent(event);
      // Returning true consumes every touch, so the surface view sees none of them.
      return true;
    }
  };

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    Log.i(TAG, "surface destroyed, stopping");
    mSurfaceView.setOnTouchListener(null);
    // The reference stays, so the view can be configured and started again.
    stop();
  }

  @Override
  public void onSessionStarted(AppInfo appInfo, CampaignInfo campaignInfo) {
    // This closes the VM connect timer that was opened when the API response arrived.
    mSessionStats.finishTimerFor("connect_delay_vm");
    UpdateMetricsTask task = new UpdateMetricsTask();
    // true marks this session as successful in the metrics update.
    task.execute(true);

    logSessionEvent("frame received from client, session started");
  }

  @Override
  public void onSessionFailed(int code, String msg) {
    UpdateMetricsTask task = new UpdateMetricsTask();
    task.execute(false);

    logSessionEvent(
        String.format("session failed with code: %d, message: %s", code, msg));
  }

  @Override
  public void onSessionFinished(int timeMs) {
    UpdateMetricsTask task = new UpdateMetricsTask();
    task.execute(true);

    logSessionEvent(
        String.format("session finished after %d", timeMs));
  }

  private class LogSessionEventTask extends AsyncTask<String, Void, Void> {
    protected Void doInBackground(String... message) {
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("source", "android_client");
      // The timestamp is sent in whole seconds, not milliseconds.
      params.put("source_time", System.currentTimeMillis() / 1000);
      params.put("name", message[0]);
      VoxelSDK.getApiClient().logSessionEvent(
          mSessionId, mSessionToken, params);
      return null;
    }
  }

  private class UpdateMetricsTask extends AsyncTask<Boolean, Void, Void> {
    /**
     * status[0] is the success flag passed by the session callbacks.
     */
    protected Void doInBackground(Boolean... status) {
      // Metrics failures are only logged, so a reporting error never reaches the session.
      try {
        VoxelSDK.getApiClient()
          .updateSessionMetrics(mSessionId, mSessionToken, status[0],
              mSessionStats.getStats());
      } catch (IOException e) {
        Log.w(TAG, "Could not log session stats");
      } catch (Exception e) {
        Log.w(TAG, "Exception while recording session data");
      }
      return null;
    }
  }

  /**
   * Sends a request to the host servers for a new
   * application host instance to be initiated. If
   * the response is successful, the view connects
   * to the host VM.
   */
  private class CreateSessionTask
          extends AsyncTask<VoxelAppConfig, Void, CreateSessionResponse> {
    @Override
    protected CreateSessionResponse doInBackground(VoxelAppConfig... appConfigs) {
      CreateSessionResponse result = null;
      try {
        // When there is no API client the result stays null, and onPostExecute treats that as a
        // failure.
        if (VoxelSDK.getApiClient() != null) {
          mSessionStats.startTimerFor("connect_delay_api");
          result = VoxelSDK.getApiClient().createSession(appConfigs[0]);
        }
      } catch (IOException e) {
        // A network error is reported to listeners as a session failure. The null result then
        // makes onPostExecute return early.
        mPlayerEngine.dispatchSessionFailed(
                PlayerEngine.ErrorCode.API_CONNECT,
                "Could not connect to API server");
      }
      return result;
    }

    @Override
    protected void onPostExecute(CreateSessionResponse result) {
      // A view stopped while the request was in flight stays stopped.
      if (mState != State.STARTING) {
        return;
      }
      // On failure the view moves to FAILED, and no session id or token is stored.
      if (result == null || !result.isSuccess()) {
        Log.e(TAG, "Received failure from server");
        mState = State.FAILED;
        return;
      }
      // The id and token are stored first, so the log and metrics calls that follow are tied to
      // this session.
      mSessionId = result.getSessionId();
      mSessionToken = result.getSessionToken();

      mSessionStats.finishTimerFor(
          "connect_delay_api");
      mSessionStats.startTimerFor(
          "connect_delay_vm");
      // STARTED is set once the API accepts the request, before the VM connection exists. Touches
      // are forwarded from this point on.
      mState = State.STARTED;

      mPlayerEngine.setAppInfo(result.getAppInfo(), result.getCampaignInfo());
      mPlayerEngine.connectToVM(
          result.getHost(), result.getStartPort(), result.getSessionToken());
      logSessionEvent("connecting to VM");
    }
  }
}
