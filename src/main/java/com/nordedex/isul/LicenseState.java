/*
 * Read-only view of a license: validate returns a ValidationResult, boolean flags report its kind
 * and status, and getters return licensee, plan, expiration date and three view objects.
 */
package com.nordedex.isul;

public interface LicenseState {

	ValidationResult validate();

	boolean isExpired();

	boolean isValid();

	boolean isTrial();

	boolean isUserBased();

	boolean isNodeLocked();

	boolean isRenewable();

	boolean isWebUi();

	boolean isOffline();

	String getLicensee();

	boolean isActivated();

	String getPlan();

	String getExpirationDate();

	Claims getKeyPins();

	LicenseClaimsView getActions();

	WatermarkView getDialogs();

	ValidationView getPaths();
}
