package com.nordedex.isul;

/**
 * Read-only view of the current license. validate returns a ValidationResult; the other members
 * report flags and details.
 */
public interface LicenseState {
    ValidationResult validate();

    boolean isLicensed();

    boolean isNodeLocked();

    boolean isUserBased();

    boolean isActivated();

    boolean isSessionValid();

    boolean isExpiring();

    boolean isUpdateAvailable();

    boolean isEvaluation();

    String getMachineId();

    boolean isRenewable();

    String getPlan();

    String getExpirationDate();

    LicenseData getLicenseData();

    LicenseClaimsView getProductInfo();

    WatermarkView getEntitlement();

    ValidationView getSettings();
}
