package com.belriza.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An input event sent to the session's VM (type 0 = touch).
 */
public class CVMEvent {
  /**
   * An unset type stays 0, which marks a touch event.
   */
  private int type;
  private long timestamp;
  private int sequence;
  private CVMTouchEvent touchEvent;

  public void setType(int type) {
    this.type = type;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public void setSequence(int sequence) {
    this.sequence = sequence;
  }

  public void setTouchEvent(CVMTouchEvent touchEvent) {
    this.touchEvent = touchEvent;
  }

  /**
   * @return the wire form of the event, for example
   *     {"type":0,"timestamp":...,"sequence":1,"touch":{"touches":[...]}}
   */
  public JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject().put("type", type).put("timestamp", timestamp)
        .put("sequence", sequence);
    // The "touch" key is left out when no touch event is set, so such an event carries only type,
    // timestamp and sequence.
    if (touchEvent != null) {
      json.put("touch", touchEvent.toJson());
    }
    return json;
  }
}
