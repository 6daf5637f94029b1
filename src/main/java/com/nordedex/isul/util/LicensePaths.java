/*
 * Builds per-product license file paths: a per-user path under the OS user data directory and a
 * node-locked path under a system-wide directory. Both builders map the product id to a name
 * through PRODUCT_NAMES and add a trailing separator when one is missing. On Linux they lowercase
 * the directory names. Each path ends in the lowercased name plus -license.lic, and an unknown id
 * throws IllegalStateException.
 */
package com.nordedex.isul.util;

import java.io.File;
import java.util.Map;

public class LicensePaths {

    public static final String DEFAULT_PRODUCT_ID = "gn-prime";

    public static final String PRODUCT_NAME = "Geneious";


    /**
     * Map.of gives an immutable map, so a new product id needs an entry here; otherwise
     * getProductName rejects it.
     */
    public static final Map<String,String> PRODUCT_NAMES = Map.of(
            DEFAULT_PRODUCT_ID, PRODUCT_NAME
    );

    private LicensePaths() {
    }

    public static String getProductName(String productId) {
        String productName = PRODUCT_NAMES.get(productId);
        // An unknown id looks up null, and the code throws rather than building a path that
        // contains null.
        if(StringUtils.isEmpty(productName)) {
            throw new IllegalStateException("Cannot support this product:" + productId);
        }
        return productName;
    }

    public static String getUserLicensePath(String productId) {
        return buildUserLicenseFile(userDataDirectory(), productId);
    }

    public static String getNodeLockedLicensePath(String productId) {
        return buildNodeLockedLicenseFile(systemDataDirectory(), productId);
    }

    private static String buildUserLicenseFile(String baseDirectory, String productId) {
        String directory = baseDirectory;
        if (!baseDirectory.endsWith(File.separator)) {
            directory += File.separator;
        }
        String productName = getProductName(productId);
        if(MachineId.isLinux()) {
            productName = productName.toLowerCase();
        }
        // With base /b/ and gn-prime on Linux, this gives /b/geneious/geneious-license.lic; on
        // other systems the folder keeps Geneious while the file name stays lowercase.
        return directory + productName + File.separator + productName.toLowerCase() + "-license.lic";
    }

    private static String buildNodeLockedLicenseFile(String baseDirectory, String productId) {
        String directory = baseDirectory;
        if (!baseDirectory.endsWith(File.separator)) {
            directory += File.separator;
        }
        String productName = getProductName(productId);
        String licenseDirectory = "License";
        if(MachineId.isLinux()) {
            licenseDirectory = licenseDirectory.toLowerCase();
            productName = productName.toLowerCase();
        }
        // On Mac with gn-prime, this yields /Library/Application
        // Support/Geneious/License/geneious-license.lic.
        return directory + productName + File.separator + licenseDirectory + File.separator + productName.toLowerCase() + "-license.lic";
    }

    protected static String userDataDirectory() {
        String homeDir = System.getProperty("user.home") + File.separator;
        if (MachineId.isWindows()) {
            // LOCALAPPDATA is used only when it is set and non-empty; otherwise the path falls
            // back to home\AppData\Local.
            String localDataDir = System.getenv("LOCALAPPDATA");
            if (localDataDir != null && !localDataDir.isEmpty()) {
                return localDataDir + File.separator;
            } else {
                return homeDir + "AppData" + File.separator + "Local" + File.separator;
            }
        } else if (MachineId.isMac()) {
            return homeDir + "Library" + File.separator + "Application Support" + File.separator;
        } else if (MachineId.isLinux()) {
            // XDG_CONFIG_HOME is honoured only when it is set and non-empty; otherwise
            // home/.config is used.
            String config = System.getenv("XDG_CONFIG_HOME");
            if (config != null && !config.isEmpty()) {
                return config + File.separator;
            } else {
                return homeDir + ".config" + File.separator;
            }
        } else {
            // Other systems get the bare home directory, whereas systemDataDirectory throws for
            // them, so only user paths work there.
            return homeDir;
        }
    }

    protected static String systemDataDirectory() {
        if (MachineId.isWindows()) {
            // ALLUSERSPROFILE is preferred when set and non-empty; otherwise a fixed
            // c:\ProgramData path is used.
            String programDataDir = System.getenv("ALLUSERSPROFILE");
            if (programDataDir != null && !programDataDir.isEmpty()) {
                return programDataDir + File.separator;
            } else {
                return "c:" + File.separator + "ProgramData" + File.separator;
            }
        } else if (MachineId.isMac()) {
            return File.separator + "Library" + File.separator + "Application Support" + File.separator;
        } else if (MachineId.isLinux()) {
            return File.separator + "usr" + File.separator + "share" + File.separator;
        } else {
            throw new IllegalStateException("Cannot support OS: " + System.getProperty("os.name"));
        }
    }
}
