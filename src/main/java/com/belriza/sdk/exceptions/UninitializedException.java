package com.belriza.sdk.exceptions;

/**
 * Thrown when the SDK is used before {@code VoxelSDK.initialize} has been called.
 */
public class UninitializedException extends RuntimeException {
  /**
   * Unchecked, so callers need not declare it.
   */
  public UninitializedException() {
    super("VoxelSDK has not been initialized");
  }
}
