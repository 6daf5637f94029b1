/*
 * Checks that a LogCallback handed to the builder receives the library's log, joined here as
 * "severity source message". After a single validate, the lines must include the manager's
 * validate entry with its reason, and at least one Programflow line from LicenseConfiguration.
 */
package com.nordedex.isul;

import com.nordedex.isul.callback.LogCallback;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs in a JVM of its own (see the pom): the library's loggers take the log targets that are
 * registered when their classes load.
 */
class LogCallbackTest {

    @Test
    void logCallbacksGivenToTheBuilderReceiveTheLibraryLog(@TempDir Path dir) {
        List<String> lines = new CopyOnWriteArrayList<>();
        LogCallback log = (severity, source, message) -> lines.add(severity + " " + source + " " + message);

        TestLicenses.builder("http://127.0.0.1:9/", dir, log).build().validate("App Launch");

        assertTrue(lines.contains("Medium com.nordedex.isul.impl.LicenseManagerImpl validate reason = App Launch"), lines.toString());
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("Programflow com.nordedex.isul.impl.LicenseConfiguration")));
    }
}
