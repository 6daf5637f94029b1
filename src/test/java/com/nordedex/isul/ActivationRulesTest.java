/*
 * A loopback HTTP server answers every request with a failed phoneHome that carries the current
 * errorCode and HTTP status. backgroundCheck then runs against a freshly written node-locked
 * licence, and the test reads the licence file back to see what was stored. The volatile fields
 * let each test set the reply on the test thread before the server thread reads it. The static
 * last-activation time is cleared before every check, so no earlier check in the same JVM carries
 * over.
 */
package com.nordedex.isul;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * How the server's phone-home answers become the activation's result: which results are kept in
 * the licence file, and which are transient (offline flag, clock check).
 */
class ActivationRulesTest {
    private HttpServer server;
    private volatile int status;
    private volatile String errorCode;

    @TempDir
    Path dir;

    @BeforeEach
    void startServer() throws Exception {
        ISULActivation.resetLastActivationTime();
        // Port 0 lets the system pick a free port, and the real one is read back from getAddress
        // when the URL is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            JSONObject failure = new JSONObject().put("id", "1").put("isSuccessful", false).put("errorCode", errorCode);
            byte[] body = new JSONObject().put("data", new JSONObject().put("phoneHome", failure)).toString().getBytes(StandardCharsets.UTF_8);
            // The body length is sent with the status, so the body is written in full for any
            // status, 500 included.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private ISULActivation backgroundCheck(int httpStatus, String code) throws Exception {
        status = httpStatus;
        errorCode = code;
        // The licence is rewritten on every call, so each check starts from the same file whatever
        // the previous check stored.
        TestLicenses.writeLicense(dir.resolve("node.lic"), TestLicenses.licenseWith(TestLicenses.unpinnedToken("NODE_LOCKED")));
        String apiUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return TestLicenses.builder(apiUrl, dir).build().backgroundCheck();
    }

    @Test
    void lastingResultsAreKeptInTheLicenceFile() throws Exception {
        backgroundCheck(200, "ENOTFOUND_SESSION");
        // ENOTFOUND_SESSION is kept: the file then records ActivationNotFound's value as the
        // status.
        assertEquals(ValidationResult.ActivationNotFound.getValue(), TestLicenses.recordedStatus(dir.resolve("node.lic")));

        ISULActivation refused = backgroundCheck(200, "EINVALID_ACTIVATION_WRONG_FINGERPRINT");
        // A wrong-fingerprint refusal leaves -1 as the recorded status, and the returned
        // activation is not user-based.
        assertEquals(-1, TestLicenses.recordedStatus(dir.resolve("node.lic")));
        assertFalse(refused.isUserBased());
    }

    @Test
    void transientErrorsSetTheOfflineFlagAndKeepNothing() throws Exception {
        // An unknown code is a server error, like an HTTP error or an unreachable server.
        for (int httpStatus : new int[]{200, 500, 0}) {
            // Status 0 is never sent: it stops the server so the last round meets an unreachable
            // server instead.
            if (httpStatus == 0) {
                server.stop(0);
            }
            ISULActivation.resetLastActivationTime();
            ISULActivation offline = backgroundCheck(httpStatus, "EWHATEVER");
            assertTrue(offline.isUserBased(), "HTTP " + httpStatus);
            // For all three failures the activation reports isUserBased true, and the licence file
            // gets no "configuration" key at all.
            assertFalse(new JSONObject(Files.readString(dir.resolve("node.lic"))).has("configuration"));
        }
    }
}
