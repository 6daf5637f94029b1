/*
 * Both public builders, LicenseManager.builder and LicenseClient.newBuilder, are checked against
 * the same configuration rules. The built manager is cast to LicenseManagerImpl so that its
 * LicenseConfiguration can be read. One test covers the defaults each builder fills in; the other
 * covers the exception code for each incomplete or malformed setting.
 */
package com.nordedex.isul;

import com.nordedex.isul.ISULException.ExceptionCode;
import com.nordedex.isul.impl.LicenseConfiguration;
import com.nordedex.isul.impl.LicenseManagerImpl;
import com.nordedex.isul.util.LicensePaths;
import com.nordedex.isul.util.ProductPaths;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BuilderTest {
    private static final String API = "http://127.0.0.1:9/api";

    @Test
    void bothBuildersFillTheDefaults() {
        // The cast assumes build returns a LicenseManagerImpl; any other type would fail the test
        // with a ClassCastException.
        LicenseConfiguration manager = ((LicenseManagerImpl) LicenseManager.builder()
                .setApiUrl(API).setOnlineUiUrl(API + "/ui").setPublicKeyPins("[]").build()).getConfiguration();
        LicenseConfiguration client = ((LicenseManagerImpl) LicenseClient.newBuilder()
                .withApiUrl(API).withOnlineUiUrl(API + "/ui").withPublicKeyPins("[]").build()).getConfiguration();

        // With no product id given, both builders fall back to "gn-prime", and the licence paths
        // are derived from that id.
        assertEquals(LicensePaths.getUserLicensePath("gn-prime"), manager.getConfig(LicenseManager.LICENSE_PATH_USER_BASED_KEY));
        assertEquals(LicensePaths.getNodeLockedLicensePath("gn-prime"), manager.getConfig(LicenseManager.LICENSE_PATH_NODE_LOCKED_KEY));
        assertEquals(ProductPaths.getLicensePathNodeLocked("gn-prime"), client.getConfig(LicenseClient.LICENSE_PATH_NODE_LOCKED));
        for (LicenseConfiguration config : new LicenseConfiguration[]{manager, client}) {
            assertEquals("gn-prime", config.getProductId());
            assertEquals("en-us", config.getConfig(LicenseManager.LOCALE_KEY));
            // fromString throws for anything that is not a UUID, so this line is the assertion
            // that the request id is one.
            UUID.fromString(config.getClientRequestId());
            // The launch configuration is a JSON string that repeats the API and UI URLs exactly
            // as they were given.
            JSONObject launch = new JSONObject(config.getConfig(LicenseManager.LAUNCH_CONFIGURATION_KEY));
            assertEquals(API, launch.getString("api"));
            assertEquals(API + "/ui", launch.getString("ui"));
            // With no UI URL both builders open the extracted offline activation page.
            assertTrue(Files.exists(Path.of(URI.create(config.getUiUrl().replace("file://", "file:")))));
        }
    }

    @Test
    void refusesIncompleteSettings() {
        // The builder has no API URL here, so a required setting is missing.
        assertCode(ExceptionCode.MISSING_REQUIRED_CONFIGURATION, () -> LicenseManager.builder().setOnlineUiUrl(API).build());
        // Only the API URL is set; with no UI URL the client builder reports the same
        // missing-setting code.
        assertCode(ExceptionCode.MISSING_REQUIRED_CONFIGURATION, () -> LicenseClient.newBuilder().withApiUrl(API).build());
        // A product id other than the default, with otherwise the same settings as the first test,
        // still reports a missing required setting.
        assertCode(ExceptionCode.MISSING_REQUIRED_CONFIGURATION, () -> LicenseManager.builder()
                .setApiUrl(API).setOnlineUiUrl(API).setProductId("bx-prime").setPublicKeyPins("[]").build());
        // "{}" is a JSON object rather than an array, and that gives a syntax error, not a
        // missing-setting error.
        assertCode(ExceptionCode.CONFIGURATION_SYNTAX_ERROR, () -> LicenseClient.newBuilder()
                .withApiUrl(API).withOnlineUiUrl(API).withPublicKeyPins("{}").build());
        // The product's own pinned keys are not shipped: without pins the product is refused.
        assertCode(ExceptionCode.CANNOT_SUPPORT_PRODUCT_ID, () -> LicenseManager.builder()
                .setApiUrl(API).setOnlineUiUrl(API).setUiUrl(API).build());
    }

    /**
     * assertThrows returns the thrown ISULException, so the code is compared as well as the
     * exception type.
     */
    private static void assertCode(ExceptionCode code, Executable build) {
        assertEquals(code, assertThrows(ISULException.class, build).getExceptionCode());
    }
}
