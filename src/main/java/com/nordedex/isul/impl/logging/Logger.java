/*
 * Logging contract with five levels. Each level takes either a message alone or a logger name plus
 * a message, and error also accepts a Throwable.
 */
package com.nordedex.isul.impl.logging;

public interface Logger {

  void trace(String loggerName, String msg);

  void trace(String msg);

  void debug(String loggerName, String msg);

  void debug(String msg);

  void info(String loggerName, String msg);

  void info(String msg);

  void warn(String loggerName, String msg);

  void warn(String msg);

  void error(String loggerName, String msg);

  void error(String msg);

  void error(String msg, Throwable e);

}
