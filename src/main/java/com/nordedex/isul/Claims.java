/*
 * Declares getters only, so implementations decide how each claim is read; the two times and the
 * client id come back as long, and every other claim as a string.
 */
package com.nordedex.isul;

/**
 * Read-only view of the session token's claims.
 */
public interface Claims {
    String getClaims();

    String getSubject();

    long getIssuedAt();

    long getExpiresAt();

    String getAudience();

    String getIssuer();

    String getUserId();

    String getEmail();

    String getRefreshToken();

    String getScopes();

    String getCertUrl();

    String getStage();

    long getClientId();
}
