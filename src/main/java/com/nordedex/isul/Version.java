/*
 * Returns the library version as a fixed string built into the class.
 */
package com.nordedex.isul;

public class Version {

    public static String getVersion() {
        return "1.9.7-SNAPSHOT";
    }
}
