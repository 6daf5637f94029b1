package com.nordedex.isul;

/**
 * Reads, writes and deletes the license data of a license file.
 */
public interface LicenseStorage {
    /**
     * Implementations read, write and delete the license data of a LicenseFile under the given
     * license key.
     */
    String readLicense(LicenseFile licenseFile, String licenseKey) throws AccessLicenseFileException;

    void writeLicense(LicenseFile licenseFile, String licenseKey, String licenseData) throws AccessLicenseFileException, SerializeLicenseDataException;

    void deleteLicense(LicenseFile licenseFile, String licenseKey);
}
