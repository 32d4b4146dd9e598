package com.belriza.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One pointer of a touch event: type 0 = press, 1 = drag, 2 = release, with normalized
 * coordinates.
 */
public class CVMTouch {
  private int index;
  private float x;
  private float y;
  private float pressure;
  private int radius;
  private int type;

  public void setIndex(int index) {
    this.index = index;
  }

  public void setX(float x) {
    this.x = x;
  }

  public void setY(float y) {
    this.y = y;
  }

  public void setPressure(float pressure) {
    this.pressure = pressure;
  }

  public void setRadius(int radius) {
    this.radius = radius;
  }

  public void setType(int type) {
    this.type = type;
  }

  /**
   * @return the wire form of the touch
   */
  public JSONObject toJson() throws JSONException {
    // Floats widen to double on the wire: 0.25f goes out as 0.25, but 0.1f goes out as
    // 0.10000000149011612.
    return new JSONObject().put("index", index).put("x", (double) x).put("y", (double) y)
        .put("pressure", (double) pressure).put("radius", radius).put("type", type);
  }
}
