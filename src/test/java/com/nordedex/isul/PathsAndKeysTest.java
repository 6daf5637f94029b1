/*
 * Checks product-id support in PinnedKeys, the Linux default licence paths of LicensePaths and
 * ProductPaths, MachineId's command runner, and TimeUtils day numbers. Only "gn-prime" is
 * supported, matched exactly and case-sensitively. Even that id fails loadPinnedKeys with
 * CANNOT_SUPPORT_PRODUCT_ID.
 */
package com.nordedex.isul;

import com.nordedex.isul.util.LicensePaths;
import com.nordedex.isul.util.MachineId;
import com.nordedex.isul.util.PinnedKeys;
import com.nordedex.isul.util.ProductPaths;
import com.nordedex.isul.util.TimeUtils;

import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;

import static org.junit.jupiter.api.Assertions.*;

class PathsAndKeysTest {

    @Test
    void onlyGnPrimeIsSupportedAndItsPinsAreNotShipped() {
        assertTrue(PinnedKeys.isSupportedProduct("gn-prime"));
        // null, empty, blank, another id and the upper-case spelling are all rejected; the id
        // doubles as the assertion message.
        for (String id : new String[]{null, "", "  ", "gn-other", "GN-PRIME"}) {
            assertFalse(PinnedKeys.isSupportedProduct(id), String.valueOf(id));
        }
        ISULException e = assertThrows(ISULException.class, () -> PinnedKeys.loadPinnedKeys("gn-prime"));
        assertEquals(ISULException.ExceptionCode.CANNOT_SUPPORT_PRODUCT_ID, e.getExceptionCode());
    }

    @Test
    @EnabledOnOs(OS.LINUX)
    void linuxDefaultLicencePaths() {
        String xdg = System.getenv("XDG_CONFIG_HOME");
        // The user base is XDG_CONFIG_HOME when it is set and not empty, and otherwise the .config
        // folder under the user's home.
        Path userBase = xdg != null && !xdg.isEmpty() ? Path.of(xdg) : Path.of(System.getProperty("user.home"), ".config");
        Path userFile = userBase.resolve("geneious").resolve("geneious-license.lic");
        assertEquals(userFile, Path.of(LicensePaths.getUserLicensePath("gn-prime")));
        assertEquals(userFile, Path.of(ProductPaths.getLicensePathUserBased("gn-prime")));

        // The two classes disagree on the node-locked path: LicensePaths adds a license folder
        // that ProductPaths does not.
        assertEquals("/usr/share/geneious/license/geneious-license.lic", LicensePaths.getNodeLockedLicensePath("gn-prime"));
        assertEquals("/usr/share/geneious/geneious-license.lic", ProductPaths.getLicensePathNodeLocked("gn-prime"));

        // For an unknown product id, all four path methods throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> LicensePaths.getUserLicensePath("gn-other"));
        assertThrows(IllegalStateException.class, () -> LicensePaths.getNodeLockedLicensePath("gn-other"));
        assertThrows(IllegalStateException.class, () -> ProductPaths.getLicensePathUserBased("gn-other"));
        assertThrows(IllegalStateException.class, () -> ProductPaths.getLicensePathNodeLocked("gn-other"));
    }

    @Test
    @EnabledOnOs(OS.LINUX)
    void machineIdCommandsReadStandardOutputOnly() {
        // The first argument is the timeout. Only standard output, including its trailing newline,
        // comes back; the "warning" written to standard error is dropped.
        assertEquals("id\n", MachineId.runCommandWithTimeout(10_000, "sh", "-c", "echo id; echo warning >&2"));
    }

    @Test
    void dayNumbersCountCalendarDays() {
        // Each row is a start date and an end date (year, month, day), with edge cases around
        // month ends, leap rules and a span of about two centuries.
        int[][] spans = {
                {2023, 1, 31, 2023, 2, 1},   // month end
                {2023, 2, 28, 2023, 3, 1},   // non-leap February
                {2024, 2, 28, 2024, 3, 1},   // leap February
                {1900, 2, 28, 1900, 3, 1},   // century, not leap
                {2000, 2, 28, 2000, 3, 1},   // 400-year, leap
                {2023, 12, 31, 2024, 1, 1},  // year end
                {1899, 12, 31, 2100, 3, 1},  // long span over several century rules
        };
        for (int[] s : spans) {
            // Only differences are compared, so TimeUtils may count from any origin. For example,
            // 2024-02-28 to 2024-03-01 is 2 days, while the same span in 2023 is 1.
            long expected = LocalDate.of(s[3], s[4], s[5]).toEpochDay() - LocalDate.of(s[0], s[1], s[2]).toEpochDay();
            long actual = TimeUtils.toDayNumber(s[3], s[4], s[5]) - TimeUtils.toDayNumber(s[0], s[1], s[2]);
            assertEquals(expected, actual, java.util.Arrays.toString(s));
        }
    }
}
