/*
 * Unchecked exception for failing to reach the ISUL server. Each constructor hands its arguments
 * straight to RuntimeException, so callers need not declare it.
 */
package com.nordedex.isul.impl.gql;

/**
 * Thrown when the ISUL server cannot be reached.
 */
public class ISULConnectionException extends RuntimeException {
    public ISULConnectionException() {
    }

    public ISULConnectionException(String message) {
        super(message);
    }

    public ISULConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ISULConnectionException(Throwable cause) {
        super(cause);
    }

    /**
     * Protected, so only subclasses and this package can turn off suppression or stack-trace
     * writability.
     */
    protected ISULConnectionException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
