package com.belriza.sdk.ad;

/**
 * A full-screen dialog that shows an ad: a session of a Voxel app, or its preroll.
 */
public interface VoxelAppDialog {
  /**
   * Why a dialog's session finished.
   */
  enum FinishReason {
    /** The session ended by itself. */
    SESSION_ENDED,
    /** The user closed the dialog. */
    USER_CLOSED,
    /** The session could not be set up. */
    FAILED
  }

  /**
   * Hears the start and the finish of the dialog's session.
   */
  interface StateListener {
    /**
     * Called when content first shows: for a session its first frame, for an image preroll on
     * show.
     */
    void onSessionStarted();

    /**
     * @return whether the listener handled the finish; when it did not, the dialog closes itself
     */
    boolean onSessionFinished(FinishReason reason, int millis);
  }

  /**
   * Shows the dialog and starts its session.
   */
  void show();

  /**
   * Set before show, or the start goes unheard.
   */
  void setStateListener(StateListener stateListener);
}
