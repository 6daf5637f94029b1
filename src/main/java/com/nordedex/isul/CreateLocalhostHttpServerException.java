/*
 * Unchecked exception that carries, besides its message, the maxTryTimes count supplied by whoever
 * throws it, exposed through getMaxTryTimes.
 */
package com.nordedex.isul;

@SuppressWarnings("WeakerAccess") // This is a public API
public class CreateLocalhostHttpServerException extends RuntimeException {
    private final int maxTryTimes;

    public CreateLocalhostHttpServerException(String message, int maxTryTimes) {
        super(message);
        this.maxTryTimes = maxTryTimes;
    }

    public int getMaxTryTimes() {
        return maxTryTimes;
    }
}
