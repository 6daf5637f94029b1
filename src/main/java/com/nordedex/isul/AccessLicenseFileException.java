/*
 * Unchecked exception for license file access failures that can carry the PathAccess kind
 * involved; only the three-argument constructor sets it.
 */
package com.nordedex.isul;

public class AccessLicenseFileException extends RuntimeException {

    private PathAccess accessCode;

    public AccessLicenseFileException() {
    }

    public AccessLicenseFileException(String message) {
        super(message);
    }

    public AccessLicenseFileException(PathAccess accessCode, String message, Throwable cause) {
        super(message, cause);
        this.accessCode = accessCode;
    }

    public AccessLicenseFileException(Throwable cause) {
        super(cause);
    }

    public AccessLicenseFileException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    /**
     * Returns null unless the instance was built with the PathAccess, message and cause
     * constructor.
     */
    public PathAccess getAccessCode() {
        return accessCode;
    }
}
