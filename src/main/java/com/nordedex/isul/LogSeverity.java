package com.nordedex.isul;

/**
 * These values give an indiction of the log data rate that can be expected
 * depending on the severity set.  Selecting the severity level indicates that
 * all messages of this level and lower of less numeric values will be collected.
 * For example, selecting Programflow will collect all Severe, Medium and
 * Programflow messages.
 */
public enum LogSeverity {
  /**
   * Critical messages that indicate a issue which would make the license
   * invalid.  Typically, an exception during processing.
   */
  Severe,

  /**
   * Indication of successful/failed method execution at significant
   * entry/exit steps.
   */
  Medium,

  /**
   * Drop in detail in addition to Medium for the occasional detail log
   * entries.
   */
  Programflow,

  /**
   * Drop in detail in addition to Programflow for a really detailed log of
   * the License Manager operation.
   */
  EachLine
}
