/*
 * Hands out a new TargetLogger on every call, even for a repeated name.
 */
package com.nordedex.isul.impl.logging;

public class LoggerFactory {

  public static Logger getLogger(String name) {
    return new TargetLogger(name);
  }

}
