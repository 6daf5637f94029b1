/*
 * Unchecked exception for failures reported from the server side, built like
 * ISULConnectionException, with each constructor passing its arguments to RuntimeException.
 */
package com.nordedex.isul.impl.gql;

/**
 * Thrown when an error occurs on the ISUL server side.
 */
public class ISULServerException extends RuntimeException {
    public ISULServerException() {
    }

    public ISULServerException(String message) {
        super(message);
    }

    public ISULServerException(String message, Throwable cause) {
        super(message, cause);
    }

    public ISULServerException(Throwable cause) {
        super(cause);
    }

    /**
     * Public here, so any caller may turn off suppression or a writable stack trace.
     */
    public ISULServerException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
