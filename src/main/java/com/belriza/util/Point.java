package com.belriza.util;

/**
 * A point in (normalized) view coordinates.
 */
public class Point {
  /**
   * Final fields, so a point never changes once made.
   */
  public final float x;
  public final float y;

  public Point(float x, float y) {
    this.x = x;
    this.y = y;
  }
}
