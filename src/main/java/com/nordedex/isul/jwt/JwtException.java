/*
 * An unchecked exception that adds a string code beside the message and cause. getCode returns
 * that code unchanged, which includes null.
 */
package com.nordedex.isul.jwt;

/**
 * Thrown when a token cannot be created or handled; the code names the kind of failure.
 */
public class JwtException extends RuntimeException {
    private final String code;

    public JwtException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
