package com.nordedex.isul.util;

import com.nordedex.isul.ISULException;
import com.nordedex.isul.impl.logging.Logger;
import com.nordedex.isul.impl.logging.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import org.json.JSONArray;

public class PinnedKeys {
    private static final Logger LOG = LoggerFactory.getLogger(PinnedKeys.class.getName());
    private static final String PIN_FILE_SUFFIX = "-pks.txt";
    /**
     * Maps each product id to the Base64 SHA-256 hash of its pin resource text. Its keys define
     * the supported products.
     */
    private static final Map<String, String> PINNED_HASHES = Map.of(
            "gn-prime", "y3WjYFBZjf27Co64y2lVtXKNeXxik4xAha9Gyz0AExw=");

    private PinnedKeys() {
    }

    /**
     * Validate whether the product is supported by the SDK library.
     *
     * @param productID the product id
     *
     * @return the product id is supported or not
     */
    public static boolean isSupportedProduct(String productID) {
        // Blank ids are never supported.
        return StringUtils.isBlank(productID) ? false : PINNED_HASHES.containsKey(productID);
    }

    /**
     * Reads the pinned keys resource of the product and checks its hash before decoding it.
     *
     * @param productID the product id
     *
     * @return the json array for the pin keys
     */
    public static JSONArray loadPinnedKeys(String productID) {
        try {
            String pinnedKeys = IoUtils.readResource("/" + productID + PIN_FILE_SUFFIX);
            MessageDigest algorithm = MessageDigest.getInstance("SHA-256");
            // The hash covers the raw resource text as UTF-8, before Base64 decoding. Changing any
            // byte, line endings included, breaks the match.
            byte[] digest = algorithm.digest(pinnedKeys.getBytes(StandardCharsets.UTF_8));
            String hashStr = Base64.getEncoder().encodeToString(digest);
            // For an unknown id, get returns null. The resulting exception is caught and ends in
            // the same ISULException.
            if (PINNED_HASHES.get(productID).equals(hashStr)) {
                return new JSONArray(
                        new String(Base64.getDecoder().decode(pinnedKeys), StandardCharsets.UTF_8));
            }
            LOG.error("The pinned keys have been modified!");
        } catch (Exception e) {
            LOG.error("Load pinned keys error", e);
        }
        // Every failure ends here: a hash mismatch, a missing resource, or bad Base64 or JSON.
        throw new ISULException(ISULException.ExceptionCode.CANNOT_SUPPORT_PRODUCT_ID,
                "Cannot support productID:" + productID);
    }
}
