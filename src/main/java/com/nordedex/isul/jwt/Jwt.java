/*
 * Builds, parses, signs and checks compact JSON Web Tokens signed with RS256 or HS256. parse()
 * splits a token into three base64url parts, decodes the header and payload JSON and reads 'alg'.
 * verify() checks 'alg' against the given Algorithm, hands the signature check to it, then rejects
 * an expired 'exp'. To build a token, create() and the add methods fill header and payload. sign()
 * then adds 'alg' and 'typ', lets the Algorithm add its own header fields and encodes both parts.
 * Both algorithms sign and check the same bytes, the encoded header, a dot and the encoded
 * payload.
 */
package com.nordedex.isul.jwt;

import com.nordedex.isul.util.JsonReader;
import com.nordedex.isul.util.StringUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * JSON Web Token (JWT) that can be parsed from a token, verified, and signed
 * with RS256 (SHA256withRSA) or HS256 (HmacSHA256).
 */
public class Jwt {

    private static final String RS256 = "RS256";
    private static final String HS256 = "HS256";
    private static final Long ONE_HOUR_SECONDS = 3600L;
    /**
     * Written between header and payload bytes so signatures cover the exact text that precedes
     * the signature part of the token.
     */
    private static final byte SEPARATOR = (byte)'.';

    /**
     * Set only by parse(); sign() never fills it, so the split step only ever sees parsed tokens.
     */
    private String token;

    private String encodedHeader;
    private String encodedPayload;
    /**
     * Still base64url text; getSignatureBytes() decodes it on demand for verification.
     */
    private String signature;

    private String algorithm;
    private JSONObject header;
    private JSONObject payload;

    private Jwt() {
    }

    /**
     * splitToken guarantees exactly three parts, so the signature is always set here. A header
     * without 'alg', or parts that do not decode to JSON objects, make this throw.
     */
    public static Jwt parse(String token) {
        Jwt jwt = new Jwt();
        jwt.token = token;

        String[] parts = jwt.splitToken();
        jwt.encodedHeader = parts[0];
        jwt.encodedPayload = parts[1];
        if(parts.length == 3) {
            jwt.signature = parts[2];
        }
        jwt.header = new JSONObject(StringUtils.base64UrlDecodeToString(jwt.encodedHeader));
        jwt.payload = new JSONObject(StringUtils.base64UrlDecodeToString(jwt.encodedPayload));
        jwt.algorithm = jwt.header.getString("alg");

        return jwt;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public static Jwt create() {
        return new Jwt();
    }

    public Jwt setPayload(JSONObject payload) {
        this.payload = payload;
        return this;
    }

    /**
     * Creates the payload on first use; a repeated name replaces the earlier value.
     */
    public Jwt addClaim(String name, String val) {
        if(payload == null) {
            payload = new JSONObject();
        }
        payload.put(name, val);
        return this;
    }

    public Jwt addClaim(String name, long val) {
        if(payload == null) {
            payload = new JSONObject();
        }
        payload.put(name, val);
        return this;
    }

    public Jwt addHeader(String name, String val) {
        if(header == null) {
            header = new JSONObject();
        }
        header.put(name, val);
        return this;
    }

    /**
     * The algorithm check comes first, so a token claiming HS256 is rejected before an RS256 key
     * is ever used on it. The signature is then checked before any claim.
     */
    public void verify(Algorithm algorithm)
            throws JwtAlgorithmMismatchException, JwtTokenExpiredException, JwtException, JwtUnknownException {
        if(!this.getAlgorithm().equals(algorithm.getAlgorithmName())) {
            throw new JwtAlgorithmMismatchException("The algorithm in token is: " + this.getAlgorithm()
                    + ", but the expected algorithm is: " + algorithm.getAlgorithmName());
        }

        algorithm.verify(this);

        Clock clock = Clock.systemUTC();
        // Truncated to whole seconds to match the second-based 'exp' claim.
        Instant now = clock.instant().truncatedTo(ChronoUnit.SECONDS);

        if (hasClaim("iat")) {
            // the issued-at claim is read but not checked
            JsonReader.getLong(getPayload(), "iat");
        }

        if (hasClaim("exp")) {
            Long expiresAt = JsonReader.getLong(getPayload(), "exp");
            // No leeway is applied here: with exp 1000, a check at second 999 passes and one at
            // second 1000 throws.
            if (!isNotExpired(Long.valueOf(now.getEpochSecond()), expiresAt)) {
                throw new JwtTokenExpiredException("The token has expired!");
            }
        }

    }

    /**
     * Signs this token with the given algorithm and add the signature
     * to the result
     * @param algorithm the algorithm to sign with
     * @return the signed token
     */
    public String sign(Algorithm algorithm) {
        if (algorithm == null) {
            throw new IllegalArgumentException("The Algorithm cannot be null.");
        }

        if(header == null) {
            header = new JSONObject();
        }
        header.put("alg", algorithm.getAlgorithmName());
        header.put("typ", "JWT");
        algorithm.writeHeader(header);
        encodedHeader = StringUtils.base64UrlEncode(header.toString().getBytes(StandardCharsets.UTF_8));
        encodedPayload = StringUtils.base64UrlEncode(payload.toString().getBytes(StandardCharsets.UTF_8));
        // The encoded header and payload are stored first because the algorithm reads them back
        // through the getters to build the signing input.
        signature = StringUtils.base64UrlEncode(algorithm.sign(this));
        return String.format("%s.%s.%s", encodedHeader, encodedPayload, signature);
    }

    private boolean isWithinLeeway(Long today, Long timeValidInSeconds, Long leeway) {
        if (today == null || timeValidInSeconds == null) {
            return true;
        }
        if (Math.abs(today.longValue() - timeValidInSeconds.longValue()) < leeway) {
            return true;
        } else {
            return today.compareTo(timeValidInSeconds) > 0;
        }
    }

    /**
     * A missing value on either side counts as not expired; otherwise the token is only valid
     * strictly before its expiry second.
     */
    private boolean isNotExpired(Long nowSeconds, Long expiresAtSeconds) {
        if (nowSeconds == null || expiresAtSeconds == null) {
            return true;
        }
        return nowSeconds < expiresAtSeconds;
    }

    public boolean hasHeader(String key) {
        // Both has-methods need the JSON object to exist, which parse() always ensures but
        // create() alone does not.
        return header.has(key);
    }

    public boolean hasClaim(String key) {
        return payload.has(key);
    }

    public String getHeader(String key) {
        return JsonReader.getString(this.header, key);
    }

    public String getClaim(String key) {
        return JsonReader.getString(payload, key);
    }

    JSONObject getHeaderJson() {
        return header;
    }

    public JSONObject getPayload() {
        return payload;
    }

    public String getEncodedHeader() {
        return encodedHeader;
    }

    public String getEncodedPayload() {
        return encodedPayload;
    }

    private byte[] getSignatureBytes() {
        return StringUtils.base64UrlDecode(signature);
    }

    /**
     * The own exceptions thrown inside are caught and rewrapped, so callers always get an
     * IllegalStateException with a format-error prefix. String.split drops trailing empty strings,
     * so "a.b." yields two parts and is rejected here.
     */
    private String[] splitToken() {
        try {
            if (token == null) {
                throw new IllegalStateException("Please initialize with a token or sign current jwt first");
            }
            String[] parts = token.split("\\.");
            if (parts.length != 3) {
                throw new IllegalStateException("JWT Token did not contain 3 parts");
            }
            return parts;
        } catch (Exception exception) {
            throw new IllegalStateException("JWT Token format error:" + exception.getMessage(), exception);
        }
    }

    /**
     * Each subclass gives the name compared with the token's 'alg', a sign step and a verify step;
     * writeHeader is a no-op unless overridden.
     */
    public abstract static class Algorithm {
        /**
         * Verify the signature in the JWT
         * @param jwt the token to verify
         * @throws JwtWrongSignatureException if the signature does not match
         * @throws JwtUnknownException if the signature could not be checked
         */
        abstract void verify(Jwt jwt) throws JwtWrongSignatureException, JwtUnknownException;

        abstract byte[] sign(Jwt jwt);
        abstract String getAlgorithmName();

        void writeHeader(JSONObject header) {

        }

        /**
         * Create the Algorithm.RsaAlgorithm to verify the signature in the JWT
         * @param publicKey the key to verify with
         * @return RsaAlgorithm
         */
        public static RsaAlgorithm rsaVerifier(RSAPublicKey publicKey) {
            return new RsaAlgorithm(publicKey);
        }

        /**
         * Signing needs both keys, since the public key also goes into the header through
         * writeHeader.
         */
        public static RsaAlgorithm rsaSigner(RSAPublicKey publicKey, RSAPrivateKey privateKey) {
            return new RsaAlgorithm(publicKey, privateKey);
        }

        public static HmacAlgorithm hmac(byte[] secret) {
            return new HmacAlgorithm(secret);
        }
    }

    /**
     * A verifier built with only a public key cannot sign; sign() refuses it.
     */
    public static class RsaAlgorithm extends Algorithm {

        private RSAPublicKey publicKey;
        private RSAPrivateKey privateKey;

        @Override
        String getAlgorithmName() {
            return RS256;
        }

        RsaAlgorithm(RSAPublicKey publicKey) {
            this.publicKey = publicKey;
        }

        RsaAlgorithm(RSAPublicKey publicKey, RSAPrivateKey privateKey) {
            this.publicKey = publicKey;
            this.privateKey = privateKey;
        }

        @Override
        void writeHeader(JSONObject header) {
            if(publicKey != null) {
                JSONObject jwk = new JSONObject();
                // toByteArray is two's complement and can carry a leading zero byte; the reader
                // decodes with a positive sign so the value is unchanged. The common exponent
                // 65537 encodes as AQAB.
                jwk.put("n", StringUtils.base64UrlEncode(publicKey.getModulus().toByteArray()));
                jwk.put("e", StringUtils.base64UrlEncode(publicKey.getPublicExponent().toByteArray()));
                header.put("jwk", jwk);
            }
        }

        /**
         * The key comes from the 'jwk' object in this token's own header; a missing member, bad
         * base64url or invalid key data all end as IllegalStateException.
         */
        public static RSAPublicKey publicKeyFromToken(Jwt jwt) {
            try {
                JSONObject jwk = jwt.getHeaderJson().getJSONObject("jwk");
                BigInteger modulus = new BigInteger(1, StringUtils.base64UrlDecode(jwk.getString("n")));
                BigInteger publicExponent = new BigInteger(1, StringUtils.base64UrlDecode(jwk.getString("e")));

                RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, publicExponent);
                return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(publicKeySpec);
            } catch (Exception exception) {
                throw new IllegalStateException("Get PublicKey from JWT Token error: " + exception.getMessage(), exception);
            }
        }

        @Override
        byte[] sign(Jwt jwt) {
            // Fails fast before touching the Signature API when the algorithm was built as a
            // verifier only.
            if(privateKey == null || publicKey == null) {
                throw new UnsupportedOperationException("Do not support sign with RS256 because its privateKey or publicKey is null");
            }
            try {
                final Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initSign(privateKey);
                signature.update(jwt.getEncodedHeader().getBytes(StandardCharsets.UTF_8));
                signature.update(SEPARATOR);
                signature.update(jwt.getEncodedPayload().getBytes(StandardCharsets.UTF_8));
                return signature.sign();
            } catch (Exception exception) {
                // Checked exceptions from the JDK signing API are wrapped into this class's
                // JwtException type.
                throw new JwtException("Unknown","Create the RS256(SHA256withRSA) Signature Error: " + exception.getMessage(), exception);
            }
        }

        @Override
        void verify(Jwt jwt) throws JwtWrongSignatureException, JwtUnknownException {
            try {
                final Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initVerify(publicKey);
                signature.update(jwt.getEncodedHeader().getBytes(StandardCharsets.UTF_8));
                signature.update(SEPARATOR);
                signature.update(jwt.getEncodedPayload().getBytes(StandardCharsets.UTF_8));
                boolean valid = signature.verify(jwt.getSignatureBytes());
                if (!valid) {
                    throw new JwtWrongSignatureException("Wrong RS256(SHA256withRSA) Signature");
                }
            } catch (JwtWrongSignatureException exception) {
                throw exception;
            } catch (Exception exception) {
                throw new JwtUnknownException("Validate Token RS256(SHA256withRSA) Signature Error: " + exception.getMessage(), exception);
            }
        }
    }

    public static class HmacAlgorithm extends Algorithm {

        private byte[] secret;

        /**
         * The array is stored as given, so later changes by the caller change the key used.
         */
        HmacAlgorithm(byte[] secretBytes) {
            this.secret = secretBytes;
        }

        @Override
        String getAlgorithmName() {
            return HS256;
        }

        @Override
        byte[] sign(Jwt jwt) {
            try {
                return computeHmac(jwt);
            } catch (Exception exception) {
                // Unlike the RSA signer, failures here surface as IllegalStateException rather
                // than JwtException.
                throw new IllegalStateException("Create HS256 Signature Error: " + exception.getMessage(), exception);
            }
        }

        @Override
        void verify(Jwt jwt) throws JwtWrongSignatureException, JwtUnknownException {
            try {
                final byte[] signatureBytes = jwt.getSignatureBytes();
                final byte[] contentBytes = computeHmac(jwt);
                // Recomputes the MAC over the received header and payload and compares the whole
                // arrays; differing lengths count as unequal.
                boolean valid = MessageDigest.isEqual(signatureBytes, contentBytes);
                if (!valid) {
                    throw new JwtWrongSignatureException("Wrong HS256(HmacSHA256) Signature");
                }
            } catch (JwtWrongSignatureException exception) {
                throw exception;
            } catch (Exception exception) {
                throw new JwtUnknownException("Validate Token HS256(HmacSHA256) Signature Error: " + exception.getMessage(), exception);
            }
        }

        private byte[] computeHmac(Jwt jwt) throws NoSuchAlgorithmException, InvalidKeyException {
            final String crypto = "HmacSHA256";
            // A new Mac per call keeps the instance free of shared MAC state between sign and
            // verify.
            Mac mac = Mac.getInstance(crypto);
            mac.init(new SecretKeySpec(secret, crypto));
            mac.update(jwt.getEncodedHeader().getBytes(StandardCharsets.UTF_8));
            mac.update(SEPARATOR);
            mac.update(jwt.getEncodedPayload().getBytes(StandardCharsets.UTF_8));
            return mac.doFinal();
        }
    }

}
