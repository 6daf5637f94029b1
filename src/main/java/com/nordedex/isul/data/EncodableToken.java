/*
 * Extends JwtToken so its current claims can be signed again as an HS256 JWT, using the base64url
 * key taken from the token's key claim. Subclasses change claims through JwtToken's protected
 * setters and then call encode to get a new token string.
 */
package com.nordedex.isul.data;

import com.nordedex.isul.impl.logging.Logger;
import com.nordedex.isul.impl.logging.LoggerFactory;
import com.nordedex.isul.jwt.Jwt;
import com.nordedex.isul.util.JsonReader;
import com.nordedex.isul.util.StringUtils;

import org.json.JSONObject;

public class EncodableToken extends JwtToken {
   private static final Logger log = LoggerFactory.getLogger(EncodableToken.class.getName());

    public EncodableToken() {
        super();
    }

    public EncodableToken(String token) {
        super(token);
    }

    public String getClaimsJson() {
        return toJsonString();
    }

    public Object getClaim(String field) {
        // Absent fields yield null; present values come back as they are stored in the JSONObject.
        return getClaimOrDefault(field, null);
    }

    /**
     * Any failure, including a blank or non-base64url key, is logged and yields an empty string
     * rather than an exception.
     */
    public String encode() {
        String token = "";

        try {
            final Jwt.HmacAlgorithm algorithm = Jwt.Algorithm.hmac(StringUtils.base64UrlDecode(getKey()));

            Jwt jwt = Jwt.create();
            JSONObject claims = copyClaims();
            for (String claim : claims.keySet()) {
                // Every claim is written as a string through JsonReader, whatever type it is
                // stored as.
                jwt.addClaim(claim, JsonReader.getString(claims, claim));
            }

            token = jwt.sign(algorithm);
        } catch (Exception e) {
            log.error("Encode token with HS256 error", e);
        }

        return token;
    }
}
