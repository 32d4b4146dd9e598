/*
 * Checks that normalizeDegrees wraps any angle into one turn: -90 becomes 270, 360 becomes 0 and
 * 540 becomes 180.
 */
package com.belriza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RotationUtilsTest {
  @Test
  public void normalizeDegreesWrapsIntoOneTurn() {
    assertEquals(270, RotationUtils.normalizeDegrees(-90));
    assertEquals(0, RotationUtils.normalizeDegrees(0));
    assertEquals(0, RotationUtils.normalizeDegrees(360));
    assertEquals(180, RotationUtils.normalizeDegrees(540));
  }
}
