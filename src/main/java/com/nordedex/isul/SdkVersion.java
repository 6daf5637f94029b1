/*
 * Holds the library version as a fixed string that getVersion returns.
 */
package com.nordedex.isul;

public class SdkVersion {
    private static final String VERSION = "1.8.4";

    public static String getVersion() {
        return VERSION;
    }
}
