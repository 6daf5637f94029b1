/*
 * Unpacks the product's bundled offline WebUI zip into a new temporary directory and hands back a
 * file URL to its index.html, which the license client builder uses when no product name is given.
 */
package com.nordedex.isul.util;

import com.nordedex.isul.LicenseManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class OfflineWebUi {
    private OfflineWebUi() {
    }

    public static String extractOfflineWebUi(String productID) {
        // The archive is loaded from the classpath as /bundles/<productID>.zip; a missing resource
        // makes requireNonNull throw NullPointerException, which the IOException handler below
        // does not catch.
        try (ZipInputStream zi = new ZipInputStream(
                    Objects.requireNonNull(LicenseManager.class.getResourceAsStream("/bundles/" + productID + ".zip")))) {
            String fileSchema = "file://";
            String indexFile = "index.html";
            ZipEntry entry = null;
            // A fresh directory is made on every call, so repeated calls extract separate copies.
            Path extractPathDir = Files.createTempDirectory("isul-offline-webui");
            while ((entry = zi.getNextEntry()) != null) {
                Path newFilePath = extractPathDir.resolve(entry.getName());
                // skip entries that would end up outside the extraction directory
                if (!newFilePath.normalize().startsWith(extractPathDir.normalize())) {
                    zi.closeEntry();
                    continue;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(newFilePath);
                } else {
                    Files.createDirectories(newFilePath.getParent());
                    try (FileOutputStream fos = new FileOutputStream(newFilePath.toFile())) {
                        byte[] buffer = new byte[1024];
                        int length;
                        // read returns -1 at the end of the current entry, ending the copy for
                        // that file only.
                        while ((length = zi.read(buffer)) > 0) {
                            fos.write(buffer, 0, length);
                        }
                    }
                }
                zi.closeEntry();
            }
            return fileSchema + extractPathDir.resolve(indexFile);
        } catch (IOException e) {
            throw new IllegalStateException("Unzip offline ISUL WebUI Error", e);
        }
    }
}
