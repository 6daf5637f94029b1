/*
 * Keeps, in one static field, the log callbacks that each TargetLogger reads when it is
 * constructed.
 */
package com.nordedex.isul.impl.logging;

import com.nordedex.isul.callback.LogCallback;

public class LogTargets {

  /**
   * Stays null until setTargets runs. The array itself is stored, not a copy.
   */
  private static LogCallback[] targets;

  public static void setTargets(LogCallback[] targets) {
    LogTargets.targets = targets;
  }

  public static LogCallback[] getTargets() {
    return LogTargets.targets;
  }
}
