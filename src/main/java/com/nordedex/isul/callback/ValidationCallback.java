package com.nordedex.isul.callback;

import com.nordedex.isul.ISULActivation;

/**
 * Notified with the result of a finished validation.
 */
public interface ValidationCallback extends Callback {
    /**
     * Notify that the validation has finished
     *
     * @param productID the product id that to validate
     * @param status    the overall license info
     */
    void onValidationFinished(String productID, ISULActivation status);
}
