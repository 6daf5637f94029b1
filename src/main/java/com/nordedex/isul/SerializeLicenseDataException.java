/*
 * Unchecked exception with no fields beyond RuntimeException; its constructors only pass message,
 * cause and trace options up to the superclass.
 */
package com.nordedex.isul;

public class SerializeLicenseDataException extends RuntimeException {
    public SerializeLicenseDataException() {
    }

    public SerializeLicenseDataException(String message) {
        super(message);
    }

    public SerializeLicenseDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public SerializeLicenseDataException(Throwable cause) {
        super(cause);
    }

    /**
     * Passing false for writableStackTrace skips filling in the stack trace, making the exception
     * cheaper to create.
     */
    public SerializeLicenseDataException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
