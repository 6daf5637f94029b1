/*
 * Exercises the JWT rules of Jwt and of the token holders WatermarkData, ValidationData and
 * LicenseClaims. The cases are malformed tokens, algorithm mismatch, HMAC signatures made with
 * another key, RS256 tokens with no matching pin or kid, expiry, and an encode/decode round trip.
 * hs256 builds HS256 tokens with a fixed "seat" claim and a chosen exp. The holders receive the
 * shared key as KEY_TOKEN, so they accept tokens signed with KEY and refuse ones signed with
 * OTHER_KEY.
 */
package com.nordedex.isul;

import com.nordedex.isul.data.JwtToken;
import com.nordedex.isul.data.LicenseClaims;
import com.nordedex.isul.data.ValidationData;
import com.nordedex.isul.data.WatermarkData;
import com.nordedex.isul.jwt.Jwt;
import com.nordedex.isul.jwt.JwtAlgorithmMismatchException;
import com.nordedex.isul.jwt.JwtTokenExpiredException;
import com.nordedex.isul.jwt.JwtWrongSignatureException;
import com.nordedex.isul.util.TokenGenerator;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class JwtRulesTest {
    /**
     * Two 32-byte keys that differ in every byte, so an HMAC made with one does not verify with
     * the other.
     */
    private static final byte[] KEY = bytes(7);
    private static final byte[] OTHER_KEY = bytes(9);
    /**
     * The holders' constructors take their HMAC key in this encoded form, made by TokenGenerator
     * from KEY.
     */
    private static final String KEY_TOKEN = TokenGenerator.createToken(KEY);

    private static byte[] bytes(int fill) {
        byte[] b = new byte[32];
        Arrays.fill(b, (byte) fill);
        return b;
    }

    /**
     * exp is in epoch seconds, the same unit now() returns, so now() + 3600 means one hour ahead.
     */
    private static String hs256(byte[] key, long exp) {
        return Jwt.create().addClaim("seat", "s1").addClaim("exp", exp).sign(Jwt.Algorithm.hmac(key));
    }

    private static long now() {
        return Instant.now().getEpochSecond();
    }

    @Test
    void malformedOrMisdeclaredTokensAreRejected() {
        // A string with only two dot-separated parts is reported by the holder as a signature
        // failure, not as a parse error.
        assertThrows(ValidateTokenSignatureException.class, () -> new WatermarkData(KEY_TOKEN).setToken("only.twoparts"));
        Jwt hs = Jwt.parse(hs256(KEY, now() + 3600));
        // An HS256 token checked with an RSA verifier fails as an algorithm mismatch, raised
        // before the null key leads to any other failure.
        assertThrows(JwtAlgorithmMismatchException.class, () -> hs.verify(Jwt.Algorithm.rsaVerifier(null)));
    }

    @Test
    void hs256SignedWithAnotherKeyIsRejected() {
        String forged = hs256(OTHER_KEY, now() + 3600);
        assertThrows(JwtWrongSignatureException.class, () -> Jwt.parse(forged).verify(Jwt.Algorithm.hmac(KEY)));
        // Each holder must report the forged token as ValidateTokenSignatureException. The
        // holder's class name is the assertion message, so a failure names the holder.
        List<JwtToken> holders = List.of(new WatermarkData(KEY_TOKEN), new ValidationData(KEY_TOKEN), new LicenseClaims(KEY_TOKEN));
        for (JwtToken holder : holders) {
            assertThrows(ValidateTokenSignatureException.class, () -> holder.setToken(forged), holder.getClass().getName());
        }
    }

    @Test
    void rs256WithoutMatchingPinOrKidHasNoKey() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        // The key pair is generated on every run, so no fingerprint in a pin list can match it.
        Jwt.RsaAlgorithm signer = Jwt.Algorithm.rsaSigner((RSAPublicKey) pair.getPublic(), (RSAPrivateKey) pair.getPrivate());
        String withKid = Jwt.create().addHeader("kid", "k1").addClaim("sub", "u").sign(signer);
        String withoutKid = Jwt.create().addClaim("sub", "u").sign(signer);

        // A pin whose id is k1, matching the kid of withKid, but whose fingerprint is not that of
        // the generated key.
        JSONArray otherPin = new JSONArray().put(new JSONObject().put("id", "k1")
                .put("fingerprint", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="));
        // Three cases: a kid with an empty pin list, a kid with a pin of the same id but another
        // fingerprint, and no kid at all with that pin. Each must fail with "No Key provided".
        String[][] cases = {{withKid, "[]"}, {withKid, otherPin.toString()}, {withoutKid, otherPin.toString()}};
        for (String[] c : cases) {
            // This holder is built from a pin array, not from a shared-key token, so it can only
            // verify RS256 tokens through those pins.
            LicenseClaims claims = new LicenseClaims(new JSONArray(c[1]));
            ValidateTokenSignatureException e = assertThrows(ValidateTokenSignatureException.class, () -> claims.setToken(c[0]));
            assertTrue(e.getMessage().contains("No Key provided"), e.getMessage());
        }
    }

    @Test
    void expiryIsCheckedAfterSignatureAndFlaggedByTokenClasses() {
        String past = hs256(KEY, now() - 60);
        assertThrows(JwtTokenExpiredException.class, () -> Jwt.parse(past).verify(Jwt.Algorithm.hmac(KEY)));
        // exp equal to now is already expired (now < exp is required)
        String atNow = hs256(KEY, now());
        // Even if the clock moves on a second between the two now() calls, exp then lies in the
        // past, so the assertion holds either way.
        assertThrows(JwtTokenExpiredException.class, () -> Jwt.parse(atNow).verify(Jwt.Algorithm.hmac(KEY)));
        assertDoesNotThrow(() -> Jwt.parse(hs256(KEY, now() + 3600)).verify(Jwt.Algorithm.hmac(KEY)));

        // For the holder, an expired token is not an error: setToken accepts it, isExpired turns
        // true and the claims can still be read.
        WatermarkData watermark = new WatermarkData(KEY_TOKEN);
        watermark.setToken(past);
        assertTrue(watermark.isExpired());
        assertEquals("s1", watermark.getClaim("seat"));

        LicenseClaims fresh = new LicenseClaims(KEY_TOKEN);
        fresh.setToken(hs256(KEY, now() + 3600));
        assertFalse(fresh.isExpired());
    }

    @Test
    void encodedWatermarkRoundTripsWithTheSharedKey() {
        // encode signs the fields with the holder's key, which is why Jwt can verify the result
        // with KEY directly.
        WatermarkData source = new WatermarkData(KEY_TOKEN);
        source.setField("seat", "42");
        String encoded = source.encode();
        assertDoesNotThrow(() -> Jwt.parse(encoded).verify(Jwt.Algorithm.hmac(KEY)));

        WatermarkData read = new WatermarkData(KEY_TOKEN);
        read.setToken(encoded);
        // The copy is built without a key; copyTo carries the claims over, so "42" can be read
        // from it.
        WatermarkData copy = new WatermarkData();
        read.copyTo(copy);
        assertEquals("42", copy.getClaim("seat"));
    }
}
