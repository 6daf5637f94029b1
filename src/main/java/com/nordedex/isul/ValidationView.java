/*
 * Offers one getter: the last activation status, kept as a long.
 */
package com.nordedex.isul;

/**
 * Read-only view of the configuration data kept in the license file.
 */
public interface ValidationView {
    long getLastActivationStatus();
}
