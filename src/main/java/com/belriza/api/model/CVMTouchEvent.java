package com.belriza.api.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A touch event: every active pointer at one moment.
 */
public class CVMTouchEvent {
  private final List<CVMTouch> touches = new ArrayList<CVMTouch>();

  public void addTouch(CVMTouch touch) {
    touches.add(touch);
  }

  /**
   * @return the wire form of the event
   */
  public JSONObject toJson() throws JSONException {
    // Touches keep the order in which they were added; with none, this gives {"touches":[]}.
    JSONArray array = new JSONArray();
    for (CVMTouch touch : touches) {
      array.put(touch.toJson());
    }
    return new JSONObject().put("touches", array);
  }
}
