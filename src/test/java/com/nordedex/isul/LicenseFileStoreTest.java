/*
 * Checks how LicenseFileStore reads, writes and deletes licence files, and when it turns to the
 * PathAccessCallback of a LicenseFile. Each test builds its LicenseFile through fileWith. That
 * file's single callback records the PathAccess it was asked for in asked, then runs a Fix that
 * may repair the file system and returns whether access is granted. Failures are provoked by
 * putting a directory where a file is expected, or a regular file where a directory is expected.
 */
package com.nordedex.isul;

import com.nordedex.isul.callback.Callback;
import com.nordedex.isul.callback.PathAccessCallback;
import com.nordedex.isul.impl.LicenseConfiguration;
import com.nordedex.isul.impl.LicenseFileStore;
import com.nordedex.isul.impl.LicenseManagerImpl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class LicenseFileStoreTest {
    /**
     * Built once for the class from a manager with no pins; the tests use only its configuration.
     */
    private static LicenseConfiguration config;
    private final LicenseFileStore store = new LicenseFileStore();
    /**
     * An instance field, and JUnit creates a new instance for each test method, so every test
     * starts with an empty list.
     */
    private final List<PathAccess> asked = new ArrayList<>();

    @TempDir
    Path dir;

    /**
     * A repair step that may throw IOException, which Supplier-style interfaces do not allow.
     */
    interface Fix {
        boolean run() throws IOException;
    }

    @BeforeAll
    static void configure() {
        config = ((LicenseManagerImpl) LicenseManager.builder().setApiUrl("http://127.0.0.1:9/")
                .setOnlineUiUrl("http://127.0.0.1:9/ui").setUiUrl("http://127.0.0.1:9/ui")
                .setPublicKeyPins("[]").build()).getConfiguration();
    }

    /** A licence file whose only PathAccessCallback records the access asked for, then runs fix. */
    private LicenseFile fileWith(Fix fix) {
        PathAccessCallback callback = (message, access, error) -> {
            asked.add(access);
            try {
                return fix.run();
            } catch (IOException e) {
                // A failing repair surfaces as a test failure instead of being read as a refusal
                // of access.
                throw new AssertionError(e);
            }
        };
        return new LicenseFile(config, new Callback[]{callback});
    }

    @Test
    void readingAMissingFileNeverAsksTheCallback() {
        // A path that does not exist reads as null, and the callback is never consulted.
        assertNull(store.readLicense(fileWith(() -> true), dir.resolve("none.lic").toString()));
        assertTrue(asked.isEmpty());
    }

    @Test
    void unreadablePathIsRetriedOnlyWhenTheCallbackGrantsAccess() throws IOException {
        // A directory at the licence path cannot be read as a file, which forces the access error.
        Path lic = Files.createDirectory(dir.resolve("lic"));
        String path = lic.toString();

        // When the callback refuses, the error carries the Read access code, and the callback was
        // asked exactly once.
        AccessLicenseFileException refused = assertThrows(AccessLicenseFileException.class,
                () -> store.readLicense(fileWith(() -> false), path));
        assertEquals(PathAccess.Read, refused.getAccessCode());
        assertEquals(List.of(PathAccess.Read), asked);

        asked.clear();
        // Granting access without repairing anything makes the single retry fail too. asked.size()
        // of 1 shows the callback is not asked a second time.
        AccessLicenseFileException stillBroken = assertThrows(AccessLicenseFileException.class,
                () -> store.readLicense(fileWith(() -> true), path));
        assertEquals(PathAccess.Read, stillBroken.getAccessCode());
        assertEquals(1, asked.size());

        asked.clear();
        // This repair replaces the directory with a file, so the retry after the grant reads
        // "licence-content".
        String content = store.readLicense(fileWith(() -> {
            Files.delete(lic);
            Files.writeString(lic, "licence-content");
            return true;
        }), path);
        assertEquals("licence-content", content);
        assertEquals(List.of(PathAccess.Read), asked);
    }

    @Test
    void writeBelowARegularFileAsksForWriteAccess() throws IOException {
        // A regular file used as the parent directory, so a.lic can never be created below it.
        Path parent = Files.writeString(dir.resolve("plain"), "x");
        AccessLicenseFileException e = assertThrows(AccessLicenseFileException.class,
                () -> store.writeLicense(fileWith(() -> false), parent.resolve("a.lic").toString(), "data"));
        assertEquals(PathAccess.Write, e.getAccessCode());
        assertEquals(List.of(PathAccess.Write), asked);
    }

    @Test
    void deleteIsRetriedAfterTheCallbackClearsTheWay() throws IOException {
        // A non-empty directory cannot be deleted. The Fix empties it, and the retry then removes
        // it.
        Path lic = Files.createDirectory(dir.resolve("lic"));
        Path inside = Files.writeString(lic.resolve("child"), "x");
        store.deleteLicense(fileWith(() -> {
            Files.delete(inside);
            return true;
        }), lic.toString());
        assertEquals(List.of(PathAccess.Delete), asked);
        assertFalse(Files.exists(lic));
    }
}
