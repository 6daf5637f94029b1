package com.nordedex.isul.callback;

import com.nordedex.isul.LogSeverity;

/**
 * Receives the log messages of the ISUL SDK.
 */
public interface LogCallback extends Callback {
    /**
     * Receives each log message sent to this callback, with its severity and source class name.
     */
    void log(LogSeverity logSeverity, String className, String message);
}
