/*
 * Getters only, covering the token's own identity and time fields and then the licence fields such
 * as plan, entitlement, licensee and trial flag. getLicenseExpiresAt is the licence's expiry and
 * is separate from the token's getExpiresAt.
 */
package com.nordedex.isul;

/**
 * Read-only view of the activation token's claims.
 */
public interface LicenseClaimsView {
    String getTokenId();

    String getSubject();

    long getIssuedAt();

    long getExpiresAt();

    String getAudience();

    String getIssuer();

    String getSessionId();

    String getTitle();

    String getNodeFingerprint();

    String getType();

    String getUserId();

    String getLicenseId();

    String getEntitlement();

    String getName();

    String getLicensee();

    String getPlan();

    long getLicenseExpiresAt();

    String getOs();

    String getVersion();

    boolean isTrial();

    String getTag();

    String getPlanCode();
}
