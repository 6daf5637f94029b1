/*
 * Forwards each message to the callbacks taken from LogTargets, through CallbackDispatcher.log,
 * tagged with a severity and a logger name. The callback array is captured once, in the
 * constructor. Replacing the array on LogTargets later therefore does not reach loggers that
 * already exist, such as a static logger created before setTargets ran. Each level has a form that
 * uses the name given at construction and a form that takes another name per call.
 */
package com.nordedex.isul.impl.logging;

import com.nordedex.isul.LogSeverity;
import com.nordedex.isul.callback.LogCallback;
import com.nordedex.isul.util.CallbackDispatcher;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Levels map to severities as trace EachLine, debug and warn Medium, info Programflow, error
 * Severe.
 */
public class TargetLogger implements Logger {

  /**
   * Holds the same array reference LogTargets had at construction time, or null if none had been
   * set yet.
   */
  private LogCallback[] targets;
  private String loggerName;

  public TargetLogger(String name) {
    this.loggerName = name;
    this.targets = LogTargets.getTargets();
  }

  /**
   * The two-argument forms log under the given name instead of the constructor's name, so one
   * logger instance can report for other sources.
   */
  @Override
  public void trace(String loggerName, String msg) {
    CallbackDispatcher.log(LogSeverity.EachLine, loggerName, msg, targets);
  }

  @Override
  public void trace(String msg) {
    CallbackDispatcher.log(LogSeverity.EachLine, loggerName, msg, targets);
  }

  @Override
  public void debug(String loggerName, String msg) {
    CallbackDispatcher.log(LogSeverity.Medium, loggerName, msg, targets);
  }

  @Override
  public void debug(String msg) {
    CallbackDispatcher.log(LogSeverity.Medium, loggerName, msg, targets);
  }

  @Override
  public void info(String loggerName, String msg) {
    CallbackDispatcher.log(LogSeverity.Programflow, loggerName, msg, targets);
  }

  @Override
  public void info(String msg) {
    CallbackDispatcher.log(LogSeverity.Programflow, loggerName, msg, targets);
  }

  /**
   * Warn shares Medium with debug, so a target cannot tell the two apart by severity alone.
   */
  @Override
  public void warn(String loggerName, String msg) {
    CallbackDispatcher.log(LogSeverity.Medium, loggerName, msg, targets);
  }

  @Override
  public void warn(String msg) {
    CallbackDispatcher.log(LogSeverity.Medium, loggerName, msg, targets);
  }

  @Override
  public void error(String loggerName, String msg) {
    CallbackDispatcher.log(LogSeverity.Severe, loggerName, msg, targets);
  }

  @Override
  public void error(String msg) {
    CallbackDispatcher.log(LogSeverity.Severe, loggerName, msg, targets);
  }

  /**
   * For a non-null throwable, the stack trace is appended after a newline, so message and trace go
   * out as one Severe entry. A null throwable sends the message alone.
   */
  @Override
  public void error(String msg, Throwable e) {
    if(e != null) {
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      msg += "\n" + sw.toString();
    }
    CallbackDispatcher.log(LogSeverity.Severe, loggerName, msg, targets);
  }
}
