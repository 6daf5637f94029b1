package com.nordedex.isul.util;

import java.io.File;
import java.util.Map;

public class ProductPaths {
    public static final String DEFAULT_PRODUCT_ID = "gn-prime";
    public static final String PRODUCT_NAME = "Geneious";
    /**
     * Map.of is immutable and holds the only known product name, so getProductName throws for
     * every other id.
     */
    public static final Map<String, String> PRODUCT_NAMES = Map.of(DEFAULT_PRODUCT_ID, PRODUCT_NAME);

    private ProductPaths() {
    }

    /**
     * An unknown id throws IllegalStateException instead of returning null.
     */
    public static String getProductName(String productID) {
        String pName = PRODUCT_NAMES.get(productID);
        if (StringUtils.isBlank(pName)) {
            throw new IllegalStateException("Cannot support this product:" + productID);
        }
        return pName;
    }

    public static String getLicensePathUserBased(String productID) {
        return buildLicensePath(getUserDataDirectory(), productID);
    }

    public static String getLicensePathNodeLocked(String productID) {
        return buildLicensePath(getSharedDataDirectory(), productID);
    }

    /**
     * For a product named "Name", Linux gives "<base>name/name-license.lic" and other systems give
     * "<base>Name/name-license.lic". The file name is always lowercase.
     */
    private static String buildLicensePath(final String baseDir, final String productID) {
        String configDir = baseDir;
        // A separator is appended only when the base does not already end with one.
        if (!configDir.endsWith(File.separator)) {
            configDir = configDir + File.separator;
        }
        String pName = getProductName(productID);
        if (MachineId.isLinux()) {
            pName = pName.toLowerCase();
        }
        return configDir + pName + File.separator
                + pName.toLowerCase() + "-license.lic";
    }

    /**
     * An unset or empty environment variable falls back to a path under the home directory. Any
     * other platform gets the home directory itself.
     */
    protected static String getUserDataDirectory() {
        final String sep = File.separator;
        final String homeDir = System.getProperty("user.home") + sep;

        if (MachineId.isWindows()) {
            String pd = System.getenv("LOCALAPPDATA");
            return (pd == null || pd.isEmpty()) ?
                    homeDir + "AppData" + sep + "Local" + sep :
                    pd + sep;
        } else if (MachineId.isMac()) {
            return homeDir + "Library" + sep + "Application Support" + sep;
        } else if (MachineId.isLinux()) {
            String pd = System.getenv("XDG_CONFIG_HOME");
            return (pd == null || pd.isEmpty()) ? homeDir + ".config" + sep : pd + sep;
        }

        // Handle other platforms.
        return homeDir;
    }

    /**
     * Unlike the user directory, this has no fallback for other platforms and throws instead.
     */
    protected static String getSharedDataDirectory() {
        final String sep = File.separator;
        if (MachineId.isWindows()) {
            String appData = System.getenv("ALLUSERSPROFILE");
            return (appData == null || appData.isEmpty()) ?
                    "c:" + sep + "ProgramData" + sep :
                    appData + sep;
        } else if (MachineId.isMac()) {
            final String sysDir = sep + "Library" + sep + "Application Support" + sep;
            return sysDir;
        } else if (MachineId.isLinux()) {
            final String sysDir = sep + "usr" + sep + "share" + sep;
            return sysDir;
        }

        // Handle other platforms.
        throw new IllegalStateException("Cannot support OS: " + System.getProperty("os.name"));
    }
}
