/*
 * Runs the manager's jobs (validate, backgroundCheck, getDeactivationStatus, isEntitled,
 * deactivate and getLicense) against a LicenseServerStub that is started once for the class on a
 * free loopback port. Managers come from TestLicenses.builder, with licence files in the per-test
 * temporary directory. Their ValidationCallback queues "reason:result". Tokens in the files are
 * signed by keys that no pin names, so no licence here is ever valid.
 * ISULActivation.resetLastActivationTime is static and is called before each test, and again
 * inside a test before a second validation of a changed file.
 */
package com.nordedex.isul;

import com.nordedex.isul.callback.PathAccessCallback;
import com.nordedex.isul.callback.ValidationCallback;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.LicenseServerStub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The licence-file and licence-server jobs, through managers made by their builders, against the
 * licence server stand-in.
 */
class LicenseJobsTest {
    /**
     * Static, because the server is shared by every test: it is started in startServer and stopped
     * in stopServer.
     */
    private static HttpServer server;
    private static String apiUrl;

    @TempDir
    Path dir;

    private final LinkedBlockingQueue<String> told = new LinkedBlockingQueue<>();
    /**
     * A null status is queued as "null"; otherwise its validate() result is queued, for example
     * "App Launch:ValidationFailed".
     */
    private final ValidationCallback validationCallback = (reason, status) ->
            told.add(reason + ":" + (status == null ? null : status.validate()));

    @BeforeAll
    static void startServer() {
        // Port 0 lets the system choose a free port, so the API URL is built from the port
        // actually bound.
        server = LicenseServerStub.start(0);
        apiUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void allowPhoneHome() {
        ISULActivation.resetLastActivationTime();
    }

    private LicenseManager manager() {
        return TestLicenses.builder(apiUrl, dir, validationCallback).build();
    }

    @Test
    void validateReportsMissingAndBrokenLicenceFiles() throws Exception {
        // With neither licence file present, the result is ValidationFailed with the description
        // "No license", and the callback receives the reason together with that result.
        ISULActivation none = manager().validate("App Launch");
        assertEquals(ValidationResult.ValidationFailed, none.validate());
        assertEquals("No license", none.getDescription());
        assertEquals("App Launch:ValidationFailed", told.poll(5, TimeUnit.SECONDS));

        // Text that is not JSON gives an "Illegal license file" description, and validation leaves
        // a sibling file with ".lck" appended, here user.lic.lck.
        Path file = TestLicenses.writeLicense(dir.resolve("user.lic"), "not json");
        ISULActivation notJson = manager().validate("App Launch");
        assertTrue(notJson.getDescription().startsWith("Illegal license file"), notJson.getDescription());
        assertTrue(Files.exists(Path.of(file + ".lck")));

        ISULActivation.resetLastActivationTime();
        // The file now has the licence shape, but its token's key is not pinned, so validation
        // fails with the error code InvalidSignature.
        TestLicenses.writeLicense(file, TestLicenses.licenseWith(TestLicenses.unpinnedToken("NODE_LOCKED")));
        ISULActivation unsigned = manager().validate("App Launch");
        assertEquals(ValidationResult.ValidationFailed, unsigned.validate());
        assertEquals("InvalidSignature", unsigned.getErrorCode());
    }

    @Test
    void backgroundCheckPhonesHomeAndRecordsTheAnswer() throws Exception {
        LicenseManager manager = manager();
        // With no licence file, backgroundCheck returns null.
        assertNull(manager.backgroundCheck());

        Path file = TestLicenses.writeLicense(dir.resolve("node.lic"), TestLicenses.licenseWith(TestLicenses.unpinnedToken("NODE_LOCKED")));
        // The result of the check becomes the manager's current licence: the very same object, not
        // a copy.
        ISULActivation checked = manager.backgroundCheck(validationCallback);
        assertSame(checked, manager.getLicense());
        // The stand-in answered ENOTFOUND_ACTIVATION; the rewritten file keeps that status.
        assertEquals(ValidationResult.ActivationNotFound.getValue(), TestLicenses.recordedStatus(file));
        // The callback passed to backgroundCheck is told the reason "Background Check".
        assertEquals("Background Check:ValidationFailed", told.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void deactivationStatusNeedsAValidActivation() throws Exception {
        LicenseManager manager = manager();
        GetUserDeactivationStatusResult none = manager.getDeactivationStatus();
        // Without any licence, current, max and days left are all -1.
        assertEquals(List.of(-1, -1, -1), List.of(none.getCurrent(), none.getMax(), none.getDaysLeft()));

        Path file = TestLicenses.writeLicense(dir.resolve("user.lic"), TestLicenses.licenseWith(TestLicenses.unpinnedToken("USER_BASED")));
        // With a user-based file the server still refuses, so max stays -1. The refusal is
        // nevertheless recorded in the file as ActivationNotFound.
        GetUserDeactivationStatusResult refused = manager.getDeactivationStatus();
        assertEquals(-1, refused.getMax());
        assertEquals(ValidationResult.ActivationNotFound.getValue(), TestLicenses.recordedStatus(file));
    }

    @Test
    void isEntitledSavesOnlyForAValidLicence() throws Exception {
        LicenseManager manager = manager();
        // isEntitled is false both before any validation and after a validation that found no
        // file.
        assertFalse(manager.isEntitled(Map.of("module", "1")));
        manager.validate("App Launch");
        assertFalse(manager.isEntitled(Map.of("module", "1")));

        String content = TestLicenses.licenseWith(TestLicenses.unpinnedToken("NODE_LOCKED"));
        Path file = TestLicenses.writeLicense(dir.resolve("node.lic"), content);
        ISULActivation.resetLastActivationTime();
        manager.validate("App Launch");
        // Even an empty feature map is not entitled for an invalid licence. The file content being
        // unchanged shows that nothing was saved.
        assertFalse(manager.isEntitled(Map.of()));
        assertFalse(manager.isEntitled(Map.of("module", "1")));
        assertEquals(content, Files.readString(file));
    }

    @Test
    void deactivateDeletesEveryLicenceFile() throws Exception {
        TestLicenses.writeLicense(dir.resolve("user.lic"), "a");
        TestLicenses.writeLicense(dir.resolve("node.lic"), "b");
        // Both the user-based and the node-locked files are deleted.
        manager().deactivate();
        assertFalse(Files.exists(dir.resolve("user.lic")));
        assertFalse(Files.exists(dir.resolve("node.lic")));

        // A path error goes to the callback, which may grant access for one retry.
        Path blocked = Files.createDirectories(dir.resolve("user.lic"));
        TestLicenses.writeLicense(blocked.resolve("inside"), "x");
        TestLicenses.writeLicense(dir.resolve("node.lic"), "b");
        List<String> asked = new ArrayList<>();
        PathAccessCallback grant = (message, access, error) -> {
            asked.add(access + " " + message);
            return blocked.resolve("inside").toFile().delete();
        };
        // The client is given both paths directly, and the callback is passed to deactivate rather
        // than to the builder.
        LicenseClient client = LicenseClient.newBuilder().withApiUrl(apiUrl).withOnlineUiUrl(apiUrl)
                .withPublicKeyPins("[]").withLicensePathUserBased(blocked.toString())
                .withLicensePathNodeLocked(dir.resolve("node.lic").toString()).build();
        client.deactivate(grant);
        // The callback was asked once, for Delete on the blocked path. node.lic was deleted
        // without asking.
        assertEquals(List.of("Delete " + blocked), asked);
        assertFalse(Files.exists(blocked));
        assertFalse(Files.exists(dir.resolve("node.lic")));
    }

    @Test
    void versionAndCurrentState() {
        LicenseManager manager = manager();
        assertEquals(VersionInfo.getVersion(), manager.getVersion());
        assertNull(manager.getLicense());
        // validate returns the same object that getLicense then gives back; it is not valid
        // because no licence file exists.
        ISULActivation state = manager.validate("About Dialog");
        assertSame(state, manager.getLicense());
        assertFalse(manager.getLicense().isValid());
    }
}
