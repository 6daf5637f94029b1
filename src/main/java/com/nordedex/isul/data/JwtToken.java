/*
 * Holds the claims of a JWT and verifies each incoming token before exposing its claims. A token
 * is accepted either as HS256, checked with the base64url key read from the token's own key claim
 * at construction, or as RSA-signed with an embedded jwk header whose public key fingerprint must
 * match a pinned entry. All state is guarded by one ReentrantReadWriteLock: readers take the read
 * lock, while parseToken and the claim setters take the write lock. Subclasses reach the claims
 * only through the protected getters and setters. Expired tokens are kept but flagged.
 */
package com.nordedex.isul.data;

import com.nordedex.isul.ValidateTokenSignatureException;
import com.nordedex.isul.impl.logging.Logger;
import com.nordedex.isul.impl.logging.LoggerFactory;
import com.nordedex.isul.jwt.Jwt;
import com.nordedex.isul.jwt.JwtAlgorithmMismatchException;
import com.nordedex.isul.jwt.JwtException;
import com.nordedex.isul.jwt.JwtTokenExpiredException;
import com.nordedex.isul.jwt.JwtUnknownException;
import com.nordedex.isul.util.JsonReader;
import com.nordedex.isul.util.StringUtils;
import com.nordedex.isul.util.TimeUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

public class JwtToken {
    private static final Logger log = LoggerFactory.getLogger(JwtToken.class.getName());

    /**
     * Concurrent reads do not block each other. Reentrancy lets a method that already holds either
     * lock call the locked helpers such as getClaims and getKey.
     */
    private final ReadWriteLock lock;
    private final Lock readLock;
    private final Lock writeLock;
    private String token;
    /**
     * Replaced as a whole by parseToken with the verified payload; the setters change it in place.
     */
    private JSONObject claims;
    /**
     * Base64url-encoded HMAC secret, set only from a key claim by the token constructors.
     */
    private String key;
    /**
     * Array of objects with id and fingerprint fields, checked by verifyJwkToken; when it is null,
     * no RSA token can pass.
     */
    private JSONArray keyPins;
    /**
     * Set by the verify helpers when the library reports expiry, and latched by isExpired once exp
     * has passed.
     */
    private boolean expired;
    private static final String HMAC_ALGORITHM = "HS256";

    public JwtToken() {
        lock = new ReentrantReadWriteLock();
        readLock = lock.readLock();
        writeLock = lock.writeLock();
        claims = new JSONObject();
    }

    /**
     * Only the key claim is read here, without verification. The claims stay empty until setToken
     * or parseToken is called.
     */
    public JwtToken(String token) {
        this();
        loadKeyClaim(token);
    }

    public JwtToken(JSONArray keyPins) {
        this();
        setKeyPins(keyPins);
    }

    public JwtToken(String token, JSONArray keyPins) {
        this();
        loadKeyClaim(token);
        setKeyPins(keyPins);
    }

    /**
     * Takes only this object's read lock, not the target's. Claims are copied through toMap, so
     * later edits on either side stay separate, but keyPins is the same array object.
     */
    public void copyTo(JwtToken target) {
        readLock.lock();
        try {
            target.token = this.token;
            target.key = this.key;
            target.expired = this.expired;
            target.claims = new JSONObject(this.claims.toMap());
            target.keyPins = this.keyPins;
        } finally {
            readLock.unlock();
        }
    }

    public void setToken(String token) {
        parseToken(token);
    }

    public boolean isEmpty() {
        readLock.lock();
        try {
            return getClaims() == null || getClaims().isEmpty();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Once the flag is true it is never cleared here. Otherwise exp is compared with the current
     * epoch second; for example, exp 1000 at now 1000 already counts as expired. For a non-empty
     * token whose class does not override getExpiresAt, this throws UnsupportedOperationException.
     */
    public boolean isExpired() {
        readLock.lock();
        try {
            if (expired) {
                return true;
            }

            if (!isEmpty()) {
                long expiresAt = getExpiresAt();
                long now = TimeUtils.nowEpochSeconds();
                if (expiresAt <= now) {
                    expired = true;
                }
            }
            return expired;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Holds the write lock for the whole parse, so readers never see a token paired with the wrong
     * claims. HMAC is tried first. A null result means the token is not HS256, and it is then
     * verified as a jwk token.
     */
    public void parseToken(String token) {
        writeLock.lock();
        try {
            this.token = token;
            // Cleared before verification. After a blank token or a failure, the object therefore
            // reads as empty while getToken still returns the new string.
            claims.clear();
            if (!StringUtils.isBlank(token)) {
                try {
                    Jwt jwt = verifyHmacToken(token);
                    if (jwt == null) {
                        jwt = verifyJwkToken(token);
                    }

                    this.claims = jwt.getPayload();
                } catch (JwtAlgorithmMismatchException e) {
                    // Every failure is logged and rethrown as ValidateTokenSignatureException with
                    // its cause kept. The IllegalStateException from a blank key lands in the last
                    // catch as Unknown error.
                    log.error("Cannot support the algorithm: " + e.getMessage());
                    throw new ValidateTokenSignatureException("Cannot support the algorithm: " + e.getMessage(), e);
                } catch (NoKeyProvidedException e) {
                    log.error("No Key provided: " + e.getMessage());
                    throw new ValidateTokenSignatureException("No Key provided: " + e.getMessage(), e);
                } catch (JwtException e) {
                    log.error("Invalid jwt: " + e.getMessage(), e);
                    throw new ValidateTokenSignatureException("Invalid jwt: " + e.getMessage(), e);
                } catch (JwtUnknownException e) {
                    log.error("Unknown Jwt error: " + e.getMessage(), e);
                    throw new ValidateTokenSignatureException("Unknown jwt error: " + e.getMessage(), e);
                } catch (Exception e) {
                    log.error("Unknown error: " + e.getMessage(), e);
                    throw new ValidateTokenSignatureException("Unknown error: " + e.getMessage(), e);
                }
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Returns the live JSONObject, not a copy; every caller in this class holds a lock while it
     * uses the result.
     */
    private JSONObject getClaims() {
        readLock.lock();
        try {
            return claims;
        } finally {
            readLock.unlock();
        }
    }

    public String getToken() {
        readLock.lock();
        try {
            return token;
        } finally {
            readLock.unlock();
        }
    }

    // Get claims

    protected String getStringClaim(String claim) {
        readLock.lock();
        try {
            return JsonReader.getString(getClaims(), claim);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Builds a dotted path such as meta.planCode and lets JsonReader resolve it.
     */
    protected String getNestedClaim(String claim, String subClaim) {
        readLock.lock();
        try {
            return JsonReader.getString(getClaims(), claim + "." + subClaim);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Returns the default only when the field is absent; a present value that is not a string
     * still makes getString throw JSONException.
     */
    protected String getStringClaimOrDefault(String field, String defaultValue) {
        readLock.lock();
        try {
            if (!getClaims().has(field)) return defaultValue;

            return getClaims().getString(field);
        } finally {
            readLock.unlock();
        }
    }

    protected Object getClaimOrDefault(String field, Object defaultValue) {
        readLock.lock();
        try {
            if (!getClaims().has(field)) return defaultValue;

            return getClaims().get(field);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * No default: a missing or non-numeric claim throws JSONException from getLong.
     */
    protected long getLongClaim(String claim) {
        readLock.lock();
        try {
            return getClaims().getLong(claim);
        } finally {
            readLock.unlock();
        }
    }

    protected long getLongClaimOrDefault(String field, long defaultValue) {
        readLock.lock();
        try {
            if (!getClaims().has(field)) return defaultValue;

            return JsonReader.getLong(getClaims(), field);
        } finally {
            readLock.unlock();
        }
    }

    // Set claims

    protected void setOnlyClaim(String key, String value) {
        // Drops every existing claim first, leaving exactly one entry.
        writeLock.lock();
        try {
            claims.clear();
            claims.put(key, value);
        } finally {
            writeLock.unlock();
        }
    }

    protected void putStringClaim(String key, String value) {
        writeLock.lock();
        try {
            claims.put(key, value);
        } finally {
            writeLock.unlock();
        }
    }

    protected void putLongClaim(String key, long value) {
        writeLock.lock();
        try {
            claims.put(key, value);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Entries of source overwrite claims of the same name, and other claims are kept. toMap turns
     * nested objects into maps before they are stored.
     */
    protected void putAllClaims(JSONObject source) {
        writeLock.lock();
        try {
            for (Map.Entry<String, Object> entry: source.toMap().entrySet()) {
                claims.put(entry.getKey(), entry.getValue());
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Returns a detached copy built from toMap, so callers such as encode can iterate it without
     * holding the lock.
     */
    protected JSONObject copyClaims() {
        readLock.lock();
        try {
            JSONObject obj = new JSONObject();
            for (Map.Entry<String, Object> entry: getClaims().toMap().entrySet()) {
                obj.put(entry.getKey(), entry.getValue());
            }
            return obj;
        } finally {
            readLock.unlock();
        }
    }

    protected String toJsonString() {
        readLock.lock();
        try {
            return getClaims().toString();
        } finally {
            readLock.unlock();
        }
    }

    private Jwt verifyJwkToken(@NonNull String aToken) throws NoSuchAlgorithmException {
        final Jwt jwt = Jwt.parse(aToken);
        final String kid = jwt.getHeader("kid");

        // Both parts are needed: the public key comes from the jwk header, and kid selects the
        // pin.
        if (!jwt.hasHeader("jwk") || StringUtils.isBlank(kid)) {
            throw new NoKeyProvidedException("jwk or kid field is empty in token header");
        }

        final RSAPublicKey publicKey = Jwt.RsaAlgorithm.publicKeyFromToken(jwt);
        try {
            // Signature failures other than expiry are not caught here; they propagate to
            // parseToken, which maps them.
            jwt.verify(Jwt.Algorithm.rsaVerifier(publicKey));
            this.expired = false;
        } catch (JwtTokenExpiredException e) {
            // an expired token is still accepted, it is only flagged as expired
            this.expired = true;
        }

        // the SHA-256 fingerprint of the public key must match a pinned key with the same id
        final String encoded = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(publicKey.getEncoded()));

        // The fingerprint is standard padded base64, not base64url, so pins must be stored in that
        // form. A pin with id k1 matches only a token whose kid is k1 and whose jwk is that exact
        // key. A null or empty keyPins always fails.
        boolean matched = false;
        if (keyPins != null) {
            for (Iterator i = keyPins.iterator(); i.hasNext(); ) {
                final JSONObject kp = (JSONObject) i.next();
                // getString throws JSONException for an entry missing id or fingerprint, and the
                // cast fails for an entry that is not an object.
                if (kp.getString("id").equals(kid) && encoded.equals(kp.getString("fingerprint"))) {
                    // match found
                    matched = true;
                    break;
                }
            }
        }
        if (!matched)
            throw new NoKeyProvidedException("keyPins list is empty or cannot find the matching public key fingerprint");

        return jwt;
    }

    /**
     * Returns null, passing the token on to the jwk path, when the header algorithm is not HS256
     * in any letter case or when the library reports an algorithm mismatch.
     */
    private Jwt verifyHmacToken(@NonNull String aToken) {
        final Jwt jwt = Jwt.parse(aToken);

        if (!HMAC_ALGORITHM.equalsIgnoreCase(jwt.getAlgorithm())) {
            return null; // not hmac token
        }

        try {
            // Reached only for HS256 tokens, so a blank key fails the parse instead of falling
            // through to the jwk path.
            if (StringUtils.isBlank(getKey()))
                throw new IllegalStateException(("The privateKey for signing the ConfigurationData and ApplicationData token should not be empty."));

            jwt.verify(Jwt.Algorithm.hmac(StringUtils.base64UrlDecode(getKey())));
            this.expired = false;
        } catch (JwtAlgorithmMismatchException e) {
            return null; // not a hmac token
        } catch (JwtTokenExpiredException e) {
            // an expired token is still accepted, it is only flagged as expired
            this.expired = true;
        }
        return jwt;
    }

    public String getKey() {
        readLock.lock();
        try {
            return key;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Indent factor 1 puts each member on its own line, indented one space per level.
     */
    public String toPrettyJson() {
        readLock.lock();
        try {
            return getClaims().toString(1);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * The base class has no expiry claim. Subclasses such as LicenseClaims override this, and
     * isExpired depends on that override.
     */
    public long getExpiresAt() {
        throw new UnsupportedOperationException("Unsupported getExpiredDate() operation for this type of token: " + getClass().getName());
    }

    /**
     * Parses without verifying, only to extract the key claim. A token without one leaves key
     * null, which verifyHmacToken later rejects.
     */
    private void loadKeyClaim(String token) {
        if (!StringUtils.isBlank(token)) {
            Jwt jwt = Jwt.parse(token);
            final JSONObject claims = jwt.getPayload();
            if (claims.has("key")) {
                this.key = claims.getString("key");
            }
        }
    }

    private void setKeyPins(JSONArray keyPins) {
        this.keyPins = keyPins;
    }

}
