package com.nordedex.isul;

import java.util.HashMap;
import java.util.Map;

/**
 * This enumeration indicates the result of the Activate and Validate methods
 * on the actual state and condition of the license.
 */
public enum ValidationResult {
  /**
   * License Manager completed successfully and the license is considered valid
   */
  OK(0),

  /**
   * The license activation by the user was not successfully due to an internal error.
   */
  InternalError(1),

  /**
   * The license activation by the user was not successful due to an error in the
   * communication with the server.
   */
  ConnectionError(2),

  /**
   * The license activation failed due to a server error.
   */
  ServerError(3),

  /**
   * The current activation has been deactivated.
   */
  Deactivated(4),

  /**
   * The current activation cannot be found.
   */
  ActivationNotFound(5),

  /**
   * The current activation has been cancelled.
   */
  @Deprecated
  ActivationCancelled(6),

  /**
   * The current activation has expired.
   */
  LicenseExpired(7),

  /**
   * License Manager has detected a system clock error.
   */
  SystemClockError(8),

  /**
   * Validation failed
   */
  ValidationFailed(9),

  /**
   * Fail to show the web view
   */
  @Deprecated
  WebViewFailed(10);

  /**
   * Values must stay unique, because BY_VALUE is keyed by them and a duplicate would silently
   * replace the earlier constant.
   */
  private int value;

  ValidationResult(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * Deprecated constants stay listed so their numbers still map back to a constant.
   */
  private static final Map<Integer, ValidationResult> BY_VALUE = new HashMap<>();
  static {
    for (ValidationResult validationResult : ValidationResult.values()) {
      BY_VALUE.put(validationResult.value, validationResult);
    }
  }

  /**
   * Returns null for any number without a constant, for example 11 or -1, so callers must check
   * before use.
   */
  public static ValidationResult fromInt(int value) {
    return BY_VALUE.get(value);
  }
}
