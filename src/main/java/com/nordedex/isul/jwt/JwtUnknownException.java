/*
 * An unchecked exception that keeps the underlying cause, so the original failure reaches the
 * caller.
 */
package com.nordedex.isul.jwt;

/**
 * Thrown when a token's signature could not be checked at all.
 */
public class JwtUnknownException extends RuntimeException {
    public JwtUnknownException(String message, Throwable cause) {
        super(message, cause);
    }
}
