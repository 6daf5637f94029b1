/*
 * Unchecked exception for a failed activation attempt, optionally carrying a ValidationResult
 * status and a string error code alongside the message and cause.
 */
package com.nordedex.isul;

public class CreateNewISULActivationException extends RuntimeException {
    private ValidationResult status;
    private String errorCode;

    public CreateNewISULActivationException() {}

    public CreateNewISULActivationException(String message) {
        super(message);
    }

    public CreateNewISULActivationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Only constructor that fills status and errorCode; every other constructor leaves both null,
     * so callers of getStatus and getErrorCode must handle null.
     */
    public CreateNewISULActivationException(ValidationResult status, String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.status = status;
        this.errorCode = errorCode;
    }

    public CreateNewISULActivationException(Throwable cause) {
        super(cause);
    }

    public CreateNewISULActivationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public ValidationResult getStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
