/*
 * An unchecked exception that carries only a message, with no cause attached.
 */
package com.nordedex.isul.jwt;

/**
 * Thrown when a token's signature does not match its content.
 */
public class JwtWrongSignatureException extends RuntimeException {
    public JwtWrongSignatureException(String message) {
        super(message);
    }
}
