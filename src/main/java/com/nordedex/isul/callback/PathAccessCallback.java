package com.nordedex.isul.callback;

import com.nordedex.isul.PathAccess;

/**
 * Handles the errors of accessing the license paths. Only the first PathAccessCallback is asked; if there is none,
 * the error is not handled.
 */
public interface PathAccessCallback extends Callback {
    /**
     * Handle Path Access errors.
     *
     * @param message     the error message
     * @param pathAccess  the detail operation
     * @param throwable   the exception
     *
     * @return is handled or not
     */
    boolean handleError(String message, PathAccess pathAccess, Throwable throwable);
}
