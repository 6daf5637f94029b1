/*
 * Wraps a 32-byte key in a signed JWT under the claim "key", base64url-encoded; any other length,
 * or null, is rejected.
 */
package com.nordedex.isul.util;

import com.nordedex.isul.jwt.Jwt;

import java.security.SecureRandom;

public class TokenGenerator {
    private TokenGenerator() {
    }

    public static String createToken(byte[] privateKey) {
        if (privateKey == null || privateKey.length != 32) {
            throw new IllegalArgumentException("The privateKey length should be 32 bytes");
        }
        String privateKey64 = StringUtils.base64UrlEncode(privateKey);
        Jwt jwt = Jwt.create();
        jwt.addClaim("key", privateKey64);
        // The HMAC signing key is 32 fresh random bytes on each call, so two tokens for the same
        // key carry different signatures.
        byte[] randomKey = new byte[32];
        new SecureRandom().nextBytes(randomKey);
        return jwt.sign(Jwt.Algorithm.hmac(randomKey));
    }
}
