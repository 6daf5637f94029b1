package com.nordedex.isul;

public class Version {

    /**
     * @return the version string
     */
    public static String getVersion() {
        // The version is a fixed literal, so every build reports exactly this text.
        return "1.8.6-SNAPSHOT";
    }
}
