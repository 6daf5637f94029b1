/*
 * Keeps the last validation time and the last activation status as long claims of an encodable
 * token, so both values travel inside the signed token that encode produces.
 */
package com.nordedex.isul.data;

import com.nordedex.isul.ValidationView;

public class ValidationData extends EncodableToken implements ValidationView {
    /**
     * Both getters return -1 when their claim is missing, so a fresh ValidationData reads -1 for
     * each until a setter runs.
     */
    public static final long UNSET_DATE = -1L;
    public static final long UNSET_ACTIVATION_STATUS = -1L;
    public static final String LAST_VALIDATION_DATE_KEY = "lastValidationDate";
    public static final String LAST_ACTIVATION_STATUS_KEY = "lastActivationStatus";

    public ValidationData() {
        super();
    }

    public ValidationData(String token) {
        super(token);
    }

    public long getLastValidationDate() {
        return getLongClaimOrDefault(LAST_VALIDATION_DATE_KEY, UNSET_DATE);
    }

    public void setLastValidationDate(long lastValidationDate) {
        putLongClaim(LAST_VALIDATION_DATE_KEY, lastValidationDate);
    }

    @Override
    public long getLastActivationStatus() {
        return getLongClaimOrDefault(LAST_ACTIVATION_STATUS_KEY, UNSET_ACTIVATION_STATUS);
    }

    public void setLastActivationStatus(long lastActivationStatus) {
        putLongClaim(LAST_ACTIVATION_STATUS_KEY, lastActivationStatus);
    }
}
