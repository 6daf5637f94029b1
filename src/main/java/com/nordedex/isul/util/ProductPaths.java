/*
 * Works out where license files live for a product ID on the current operating system. A
 * user-based path sits under a per-user data directory and a node-locked path under a machine-wide
 * one; both are built as <directory><product name>/<lowercase product name>-license.lic.
 * Environment variables and system properties are read anew on each call.
 */
package com.nordedex.isul.util;

import java.io.File;
import java.util.Map;

public class ProductPaths {
    public static final String DEFAULT_PRODUCT_ID = "gn-prime";
    public static final String PRODUCT_NAME = "Geneious";
    public static final Map<String, String> PRODUCT_NAMES = Map.of(DEFAULT_PRODUCT_ID, PRODUCT_NAME);

    private ProductPaths() {
    }

    /**
     * Unknown IDs throw IllegalStateException rather than returning null, so path building fails
     * early for an unsupported product.
     */
    public static String getProductName(String productID) {
        String productName = PRODUCT_NAMES.get(productID);
        if (StringUtils.isBlank(productName)) {
            throw new IllegalStateException("Cannot support this product:" + productID);
        }
        return productName;
    }

    public static String getLicensePathUserBased(String productID) {
        return buildLicensePath(getUserDataDirectory(), productID);
    }

    public static String getLicensePathNodeLocked(String productID) {
        return buildLicensePath(getSharedDataDirectory(), productID);
    }

    private static String buildLicensePath(final String baseDir, final String productID) {
        String directory = baseDir;
        // The separator is added only when missing, so a base directory with or without a trailing
        // separator gives the same path.
        if (!directory.endsWith(File.separator)) {
            directory = directory + File.separator;
        }
        String productName = getProductName(productID);
        // On Linux the folder name is lowercased as well; elsewhere only the file name is, e.g.
        // Name/name-license.lic versus name/name-license.lic.
        if (MachineId.isLinux()) {
            productName = productName.toLowerCase();
        }
        return directory + productName + File.separator
                + productName.toLowerCase() + "-license.lic";
    }

    /**
     * Windows prefers LOCALAPPDATA, falling back to <home>\AppData\Local\; macOS uses
     * <home>/Library/Application Support/; Linux prefers XDG_CONFIG_HOME, falling back to
     * <home>/.config/; any other OS gets the home directory itself.
     */
    protected static String getUserDataDirectory() {
        final String sep = File.separator;
        final String homeDir = System.getProperty("user.home") + sep;

        if (MachineId.isWindows()) {
            String localDataDir = System.getenv("LOCALAPPDATA");
            return (localDataDir == null || localDataDir.isEmpty()) ?
                    homeDir + "AppData" + sep + "Local" + sep :
                    localDataDir + sep;
        } else if (MachineId.isMac()) {
            return homeDir + "Library" + sep + "Application Support" + sep;
        } else if (MachineId.isLinux()) {
            String configHome = System.getenv("XDG_CONFIG_HOME");
            return (configHome == null || configHome.isEmpty()) ? homeDir + ".config" + sep : configHome + sep;
        }

        // Handle other platforms.
        return homeDir;
    }

    /**
     * Unlike the user directory, an OS other than Windows, macOS or Linux throws here, so
     * getLicensePathNodeLocked fails on such systems.
     */
    protected static String getSharedDataDirectory() {
        final String sep = File.separator;
        if (MachineId.isWindows()) {
            String programDataDir = System.getenv("ALLUSERSPROFILE");
            return (programDataDir == null || programDataDir.isEmpty()) ?
                    "c:" + sep + "ProgramData" + sep :
                    programDataDir + sep;
        } else if (MachineId.isMac()) {
            return sep + "Library" + sep + "Application Support" + sep;
        } else if (MachineId.isLinux()) {
            return sep + "usr" + sep + "share" + sep;
        }

        // Handle other platforms.
        throw new IllegalStateException("Cannot support OS: " + System.getProperty("os.name"));
    }
}
