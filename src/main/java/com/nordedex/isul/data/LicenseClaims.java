/*
 * Gives typed, read-only access to the claims of a verified license token, mapping each getter of
 * LicenseClaimsView to one short claim name. Every getter reads the claims loaded by setToken or
 * parseToken; until then the object is empty. Overriding getExpiresAt with the exp claim is what
 * lets the inherited isExpired work for this type.
 */
package com.nordedex.isul.data;

import com.nordedex.isul.LicenseClaimsView;

import org.json.JSONArray;

public class LicenseClaims extends JwtToken implements LicenseClaimsView {
    public LicenseClaims() {
        super();
    }

    public LicenseClaims(String token) {
        super(token);
    }

    public LicenseClaims(JSONArray keyPins) {
        super(keyPins);
    }

    public LicenseClaims(String token, JSONArray keyPins) {
        super(token, keyPins);
    }

    @Override
    public String getTokenId() {
        return getStringClaim("jti");
    }

    @Override
    public String getSubject() {
        return getStringClaim("sub");
    }

    /**
     * The long getters use getLongClaim, so a missing or non-numeric claim throws JSONException
     * rather than returning 0.
     */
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
    public String getSessionId() {
        return getStringClaim("sid");
    }

    @Override
    public String getTitle() {
        return getStringClaim("title");
    }

    @Override
    public String getNodeFingerprint() {
        return getStringClaim("nfp");
    }

    @Override
    public String getType() {
        return getStringClaim("typ");
    }

    @Override
    public String getUserId() {
        return getStringClaim("uid");
    }

    @Override
    public String getLicenseId() {
        return getStringClaim("lid");
    }

    @Override
    public String getEntitlement() {
        return getStringClaim("ent");
    }

    @Override
    public String getName() {
        return getStringClaim("name");
    }

    @Override
    public String getLicensee() {
        return getStringClaim("licensee");
    }

    @Override
    public String getPlan() {
        return getStringClaim("plan");
    }

    @Override
    public long getLicenseExpiresAt() {
        return getLongClaim("lexp");
    }

    @Override
    public String getOs() {
        return getStringClaim("os");
    }

    @Override
    public String getVersion() {
        return getStringClaim("ver");
    }

    /**
     * Any nonzero trial value, such as 1, counts as a trial; a missing claim throws.
     */
    @Override
    public boolean isTrial() {
        return getLongClaim("trial") != 0;
    }

    /**
     * The only getter with a default: a token without stag gives an empty string.
     */
    @Override
    public String getTag() {
        return getStringClaimOrDefault("stag", "");
    }

    /**
     * Reads planCode inside the meta object by handing the dotted path meta.planCode to
     * JsonReader.
     */
    @Override
    public String getPlanCode() {
        return getNestedClaim("meta", "planCode");
    }
}
