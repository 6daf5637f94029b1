/*
 * Helpers for the job tests. builder points a manager at a given API URL, puts both licence paths
 * in one directory, sets no pins and a fixed application data key, and passes callbacks as licence
 * options. unpinnedToken makes an RS256 activation token, licenseWith wraps it in licence JSON,
 * writeLicense stores it, and recordedStatus reads back the activation status the library wrote
 * into the file.
 */
package com.nordedex.isul;

import com.nordedex.isul.callback.Callback;
import com.nordedex.isul.data.ValidationData;
import com.nordedex.isul.jwt.Jwt;
import com.nordedex.isul.util.TokenGenerator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.json.JSONObject;

/**
 * Managers and licence files for the job tests. Activation tokens are signed with a fresh key that
 * no pin names, so every one of them fails the library's check.
 */
final class TestLicenses {
    /**
     * builder and recordedStatus must use the same key, so that recordedStatus can verify the
     * configuration token the library signs into the licence file.
     */
    static final String APP_DATA_KEY = TokenGenerator.createToken(new byte[32]);

    private TestLicenses() {
    }

    static LicenseManager.Builder builder(String apiUrl, Path dir, Callback... callbacks) {
        return LicenseManager.builder()
                .setApiUrl(apiUrl)
                .setOnlineUiUrl(apiUrl + "ui/")
                .setUiUrl(apiUrl + "ui/")
                .setLicensePathUserBased(dir.resolve("user.lic").toString())
                .setLicensePathNodeLocked(dir.resolve("node.lic").toString())
                .setPublicKeyPins("[]")
                .setApplicationDataToken(APP_DATA_KEY)
                .setLicenseOptions(callbacks);
    }

    /**
     * Every call generates a new 2048-bit key, and with an empty pin list no key matches kid k1,
     * so validation fails with InvalidSignature.
     */
    static String unpinnedToken(String type) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        return Jwt.create().addClaim("typ", type).addClaim("aud", "gn-prime").addHeader("kid", "k1")
                .sign(Jwt.Algorithm.rsaSigner((RSAPublicKey) pair.getPublic(), (RSAPrivateKey) pair.getPrivate()));
    }

    static Path writeLicense(Path file, String content) throws Exception {
        Files.writeString(file, content);
        return file;
    }

    static String licenseWith(String activationToken) {
        // Builds {"activation":{"token":...}}, the licence shape these tests rely on.
        return new JSONObject().put("activation", new JSONObject().put("token", activationToken)).toString();
    }

    /**
     * The last activation status recorded in the licence file's re-signed configuration data.
     */
    static long recordedStatus(Path file) throws Exception {
        // The file must already hold a "configuration" object with a "token"; otherwise
        // getJSONObject or getString throws. setToken then checks that token with APP_DATA_KEY.
        JSONObject json = new JSONObject(Files.readString(file));
        ValidationData data = new ValidationData(APP_DATA_KEY);
        data.setToken(json.getJSONObject("configuration").getString("token"));
        return data.getLastActivationStatus();
    }
}
