/*
 * Unchecked exception that adds no state of its own; each constructor forwards its message, cause
 * and suppression or stack-trace flags straight to RuntimeException.
 */
package com.nordedex.isul;

public class NoActivationDataException extends RuntimeException {

    public NoActivationDataException() {}

    public NoActivationDataException(String message) {
        super(message);
    }

    public NoActivationDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoActivationDataException(Throwable cause) {
        super(cause);
    }

    public NoActivationDataException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
