/*
 * An unchecked exception that carries only a message; no claim values are kept on it.
 */
package com.nordedex.isul.jwt;

/**
 * Thrown when a token's signature is valid but its exp claim has passed.
 */
public class JwtTokenExpiredException extends RuntimeException {
    public JwtTokenExpiredException(String message) {
        super(message);
    }
}
