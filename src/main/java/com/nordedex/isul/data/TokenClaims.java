/*
 * Reads a JWT's payload through the Claims interface, with each getter mapping to one fixed claim
 * key; parsing the token and handling any key pins are left to the JwtToken constructors that each
 * constructor here forwards to.
 */
package com.nordedex.isul.data;

import com.nordedex.isul.Claims;

import org.json.JSONArray;

public class TokenClaims extends JwtToken implements Claims {


    public TokenClaims() {
    }

    public TokenClaims(String token) {
        super(token);
    }

    public TokenClaims(JSONArray keyPins) {
        super(keyPins);
    }
    public TokenClaims(String token, JSONArray keyPins) {
        super(token, keyPins);
    }
    /**
     * Returns only the jti claim value, not the whole claim set.
     */
    @Override
    public String getClaims() {
        return getStringClaim("jti");
    }

    @Override
    public String getSubject() {
        return getStringClaim("sub");
    }

    @Override
    public long getIssuedAt() {
        return getLongClaim("iat");
    }

    @Override
    public long getExpiresAt() {
        return getLongClaim("exp");
    }

    @Override
    public String getAudience() {
        return getStringClaim("aud");
    }

    @Override
    public String getIssuer() {
        return getStringClaim("iss");
    }

    @Override
    public String getUserId() {
        return getStringClaim("uid");
    }

    @Override
    public String getEmail() {
        return getStringClaim("eml");
    }

    @Override
    public String getRefreshToken() {
        return getStringClaim("refreshToken");
    }

    @Override
    public String getScopes() {
        return getStringClaim("scopes");
    }

    /**
     * x5u and stag return an empty string when absent, while the other getters rely on whatever
     * getStringClaim or getLongClaim do for a missing key.
     */
    @Override
    public String getCertUrl() {
        return getStringClaimOrDefault("x5u", "");
    }

    @Override
    public String getStage() {
        return getStringClaimOrDefault("stag", "");
    }

    @Override
    public long getClientId() {
        return getLongClaim("cid");
    }
}
