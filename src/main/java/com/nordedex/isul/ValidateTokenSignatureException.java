/*
 * Unchecked exception holding nothing beyond what RuntimeException holds; every constructor
 * delegates directly to the matching superclass constructor.
 */
package com.nordedex.isul;

public class ValidateTokenSignatureException extends RuntimeException {
    /**
     * Leaves both message and cause null, so getMessage returns null.
     */
    public ValidateTokenSignatureException() {
    }

    public ValidateTokenSignatureException(String message) {
        super(message);
    }

    public ValidateTokenSignatureException(String message, Throwable cause) {
        super(message, cause);
    }

    public ValidateTokenSignatureException(Throwable cause) {
        super(cause);
    }

    public ValidateTokenSignatureException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
