package com.belriza.sdk;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CVMEvent;
import com.belriza.api.model.CampaignInfo;
import com.belriza.util.Point;

import org.json.JSONException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Connects to a session's VM and renders it. The VM is reached over TCP at its start port: the
 * client sends the session token on a line, the VM answers with frames (each a 4-byte length and
 * its bytes), and the end of that stream ends the session. Reliable events go as JSON lines over
 * TCP; the others go as UDP datagrams ("token\njson") to the start port + 1. Frames are not
 * decoded here: drawing clears the surface.
 */
public class PlayerEngine implements GLSurfaceView.Renderer {
  private static final String TAG = PlayerEngine.class.getSimpleName();
  /**
   * Bounds the TCP connect to the VM at 10 s.
   */
  private static final int CONNECT_TIMEOUT_MS = 10000;

  /**
   * The codes of {@link SessionListener#onSessionFailed(int, String)}.
   */
  public static class ErrorCode {
    /** The API server could not be reached or refused the session. */
    public static final int API_CONNECT = 1;
    /** The session's VM could not be reached or refused the session. */
    public static final int VM_CONNECT = 2;
  }

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final List<SessionListener> sessionListeners = new CopyOnWriteArrayList<SessionListener>();
  /**
   * One thread carries the connect, every event and the close, in that order. A reliable event
   * therefore never goes out before the token line, and a close runs after the sends queued before
   * it.
   */
  private final ExecutorService sender = Executors.newSingleThreadExecutor();
  private GLSurfaceView view;
  private AppInfo appInfo;
  private CampaignInfo campaignInfo;
  private boolean blurEnabled;
  private boolean audioEnabled = true;
  /**
   * Set on the caller's thread and read by the sender and reader threads. Comparing it with a
   * socket tells the current session from a replaced one.
   */
  private volatile Socket socket;
  private DatagramSocket datagramSocket;
  private InetSocketAddress datagramAddress;
  private String sessionToken;

  /**
   * @param cacheDir the cache folder of the app
   */
  public PlayerEngine(String cacheDir) {
  }

  public void setView(GLSurfaceView view) {
    this.view = view;
  }

  public AppInfo getAppInfo() {
    return appInfo;
  }

  public void setAppInfo(AppInfo appInfo, CampaignInfo campaignInfo) {
    this.appInfo = appInfo;
    this.campaignInfo = campaignInfo;
  }

  public void setBlurEnabled(boolean blurEnabled) {
    this.blurEnabled = blurEnabled;
  }

  public void setAudioEnabled(boolean audioEnabled) {
    this.audioEnabled = audioEnabled;
  }

  /**
   * @return the rotation of the device's display, in degrees clockwise
   */
  public int getDeviceRotation() {
    if (view == null) {
      return 0;
    }
    WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
    // getRotation returns 0 to 3 in quarter turns, so 3 becomes 270.
    return wm.getDefaultDisplay().getRotation() * 90;
  }

  /**
   * @return the view coordinates divided by the view's size
   */
  public Point createNormalizedPoint(float x, float y) {
    // Needs a view. With a zero width or height the result is infinite or NaN.
    return new Point(x / view.getWidth(), y / view.getHeight());
  }

  public void addSessionListener(SessionListener listener) {
    sessionListeners.add(listener);
  }

  public void removeSessionListener(SessionListener listener) {
    sessionListeners.remove(listener);
  }

  /**
   * Tells the listeners, on the main thread, that the session failed.
   */
  public void dispatchSessionFailed(final int code, final String msg) {
    // Posted so listeners always run on the main thread, whichever thread failed.
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        for (SessionListener listener : sessionListeners) {
          listener.onSessionFailed(code, msg);
        }
      }
    });
  }

  private void dispatchSessionStarted() {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        for (SessionListener listener : sessionListeners) {
          listener.onSessionStarted(appInfo, campaignInfo);
        }
      }
    });
  }

  private void dispatchSessionFinished(final int timeMs) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        for (SessionListener listener : sessionListeners) {
          listener.onSessionFinished(timeMs);
        }
      }
    });
  }

  /**
   * Connects to the VM in the background; the first frame starts the session.
   */
  public void connectToVM(final String host, final int startPort, final String token) {
    final Socket vm = new Socket();
    // Published before the connect so that sendEvent and stop see the new session at once. Events
    // sent meanwhile queue behind the connect.
    socket = vm;
    sessionToken = token;
    // Datagrams go to the next port: with a start port of 7000, UDP goes to 7001.
    datagramAddress = new InetSocketAddress(host, startPort + 1);
    sender.execute(new Runnable() {
      @Override
      public void run() {
        try {
          vm.connect(new InetSocketAddress(host, startPort), CONNECT_TIMEOUT_MS);
          vm.getOutputStream().write((token + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
          // Stays quiet when stop or a newer connect has already replaced this socket.
          if (socket == vm) {
            dispatchSessionFailed(ErrorCode.VM_CONNECT, "Could not connect to VM: " + e.getMessage());
          }
          return;
        }
        // Reading blocks until the stream ends, so it gets its own thread and leaves the sender
        // free for events.
        new Thread(new Runnable() {
          @Override
          public void run() {
            readFrames(vm);
          }
        }, "voxel-vm").start();
      }
    });
  }

  private void readFrames(Socket vm) {
    long startedAt = 0;
    try {
      DataInputStream in = new DataInputStream(vm.getInputStream());
      while (true) {
        // A 4-byte big-endian length, followed by that many bytes.
        byte[] frame = new byte[in.readInt()];
        in.readFully(frame);
        // Zero means no frame yet. The first frame starts both the session and its clock.
        if (startedAt == 0) {
          startedAt = System.currentTimeMillis();
          dispatchSessionStarted();
        }
        // Copied to a local so the null check and the call see the same view.
        GLSurfaceView target = view;
        if (target != null) {
          target.requestRender();
        }
      }
    } catch (IOException e) {
      // Every end of the loop arrives here, including the end of the stream. After a frame it is a
      // normal finish; before one it is a failure, unless the socket was replaced.
      if (startedAt != 0) {
        dispatchSessionFinished((int) (System.currentTimeMillis() - startedAt));
      } else if (socket == vm) {
        dispatchSessionFailed(ErrorCode.VM_CONNECT, "VM closed the session: " + e.getMessage());
      }
    } finally {
      // Runs on every exit, even when stop has already closed the socket.
      close(vm);
    }
  }

  /**
   * Sends the event to the VM: over TCP when reliable, else as a UDP datagram.
   */
  public void sendEvent(CVMEvent event, final boolean reliable) {
    // Taken once so the queued send goes to the session current at call time. Without a session
    // the event is dropped.
    final Socket vm = socket;
    if (vm == null) {
      return;
    }
    final String json;
    try {
      // Encoded on the caller's thread, so an event that can't be encoded is dropped before it is
      // queued.
      json = event.toJson().toString();
    } catch (JSONException e) {
      Log.w(TAG, "Could not encode event", e);
      return;
    }
    sender.execute(new Runnable() {
      @Override
      public void run() {
        try {
          if (reliable) {
            OutputStream out = vm.getOutputStream();
            out.write((json + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
          } else {
            // Created lazily on the sender thread, the only thread that touches it.
            if (datagramSocket == null) {
              datagramSocket = new DatagramSocket();
            }
            byte[] data = (sessionToken + "\n" + json).getBytes(StandardCharsets.UTF_8);
            datagramSocket.send(new DatagramPacket(data, data.length, datagramAddress));
          }
        } catch (IOException e) {
          Log.w(TAG, "Could not send event: " + e.getMessage());
        }
      }
    });
  }

  /**
   * Closes the session's connection to the VM.
   */
  public void stop() {
    final Socket vm = socket;
    // Cleared first so that later errors from this session's threads are not reported.
    socket = null;
    // Queued behind the pending sends, so those go out before the close.
    sender.execute(new Runnable() {
      @Override
      public void run() {
        if (vm != null) {
          close(vm);
        }
        if (datagramSocket != null) {
          datagramSocket.close();
          datagramSocket = null;
        }
      }
    });
  }

  /**
   * Close errors are only logged, since the socket is being abandoned anyway.
   */
  private static void close(Socket vm) {
    try {
      vm.close();
    } catch (IOException e) {
      Log.w(TAG, "Could not close the VM connection");
    }
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    // Keeps the viewport matching the surface after a resize or rotation.
    GLES20.glViewport(0, 0, width, height);
  }

  @Override
  public void onDrawFrame(GL10 gl) {
    // A blurred session is drawn greyed out.
    float shade = blurEnabled ? 0.5f : 0f;
    GLES20.glClearColor(shade, shade, shade, 1f);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
  }
}
