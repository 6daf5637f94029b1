package com.nordedex.isul.callback;

/**
 * Notified when a process has been finished.
 */
public interface CompletionCallback extends Callback {
    /**
     * Called on the caller's thread by notifyCompletedCallbacks, in array order.
     */
    void notifyCompleted();
}
