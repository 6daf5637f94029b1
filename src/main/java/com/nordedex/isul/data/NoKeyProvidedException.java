/*
 * Unchecked exception raised when a jwk-signed token lacks its key headers or its key fingerprint
 * matches no pin. JwtToken.parseToken wraps it in a ValidateTokenSignatureException.
 */
package com.nordedex.isul.data;

public class NoKeyProvidedException extends RuntimeException {
    public NoKeyProvidedException() {
    }

    public NoKeyProvidedException(String message) {
        super(message);
    }

    public NoKeyProvidedException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoKeyProvidedException(Throwable cause) {
        super(cause);
    }

    protected NoKeyProvidedException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
