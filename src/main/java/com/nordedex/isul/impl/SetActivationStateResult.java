/*
 * Enumerates activation-state results and converts between constants and their result strings:
 * toString gives the string and fromString looks it up in a map filled once at class load.
 */
package com.nordedex.isul.impl;

import java.util.HashMap;
import java.util.Map;

public enum SetActivationStateResult {
    OK("Ok"),
    EINVALID_ACTIVATION_TYPE("EINVALID_ACTIVATION_TYPE"),
    EREQUIRED_SESSION_TOKEN("EREQUIRED_SESSION_TOKEN"),
    EINVALID_SESSION_TOKEN("EINVALID_SESSION_TOKEN"),
    EREQUIRED_ACTIVATION_TOKEN("EREQUIRED_ACTIVATION_TOKEN"),
    EINVALID_ACTIVATION_TOKEN("EINVALID_ACTIVATION_TOKEN"),
    EINVALID_NODE_FINGERPRINT("EINVALID_NODE_FINGERPRINT"),
    EINVALID_PRODUCT_OS_VERSION("EINVALID_PRODUCT_OS_VERSION"),
    UNKNOWN("UNKNOWN");

    private final String value;

    /**
     * Enum constants exist before the static block runs, so values() is complete when it fills
     * this map.
     */
    private static final Map<String, SetActivationStateResult> BY_VALUE = new HashMap<>();
    static  {
        for (SetActivationStateResult e : values()) {
            BY_VALUE.put(e.value, e);
        }
    }

    SetActivationStateResult(String value) {
        this.value = value;
    }

    /**
     * Lookup is exact and case-sensitive: "Ok" gives OK, but "OK" or any unlisted string gives
     * null, not UNKNOWN.
     */
    public static SetActivationStateResult fromString(String string) {
        return BY_VALUE.get(string);
    }

    public String toString(){
        return value;
    }
}
