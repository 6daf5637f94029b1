package com.nordedex.isul.callback;

import com.nordedex.isul.ISULActivation;

/**
 * Notified with the result of a finished validation.
 */
public interface ValidationCallback extends Callback {
    /**
     * Notify that the validation has finished
     *
     * @param reason the reason for the validation
     * @param status the overall license info
     */
    void onValidationFinished(String reason, ISULActivation status);
}
