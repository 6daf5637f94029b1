package com.nordedex.isul;

/**
 * The license manager version.
 */
public class VersionInfo {

    /**
     * @return the version in the format MAJOR.MINOR.PATCH
     */
    public static String getVersion() {
        // Returned unchanged by LicenseManagerImpl.getVersion; not the value sent in the
        // X-ISUL-Lib header.
        return "1.9.8";
    }

}
