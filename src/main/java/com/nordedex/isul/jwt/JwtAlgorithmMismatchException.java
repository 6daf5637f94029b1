/*
 * An unchecked exception that carries only a message, so callers need no throws clause to pass it
 * on.
 */
package com.nordedex.isul.jwt;

/**
 * Thrown when a token names another algorithm than the one it is verified with.
 */
public class JwtAlgorithmMismatchException extends RuntimeException {
    public JwtAlgorithmMismatchException(String message) {
        super(message);
    }
}
