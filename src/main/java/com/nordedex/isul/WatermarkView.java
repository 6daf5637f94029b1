package com.nordedex.isul;

/**
 * Read-only view of the application data kept in the license file.
 */
public interface WatermarkView {
}
