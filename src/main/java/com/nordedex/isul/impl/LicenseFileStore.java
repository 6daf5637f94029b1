/*
 * Reads, writes and deletes a license file at a given path, and gives the license file's callbacks
 * a chance to restore access when an I/O call fails. Every operation follows the same path: try
 * once, and on any exception log it at debug level, then call CallbackDispatcher.handleError with
 * the path, the access kind, the exception and options merged from the client configuration and
 * its callbacks. A true answer leads to exactly one retry. A second failure or a false answer ends
 * in AccessLicenseFileException. No state is kept between calls apart from the static logger.
 */
package com.nordedex.isul.impl;

import com.nordedex.isul.AccessLicenseFileException;
import com.nordedex.isul.LicenseFile;
import com.nordedex.isul.LicenseStorage;
import com.nordedex.isul.PathAccess;
import com.nordedex.isul.callback.Callback;
import com.nordedex.isul.impl.logging.Logger;
import com.nordedex.isul.impl.logging.LoggerFactory;
import com.nordedex.isul.util.CallbackDispatcher;
import com.nordedex.isul.util.IoUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class LicenseFileStore implements LicenseStorage {

  private static final Logger logger = LoggerFactory.getLogger(LicenseFileStore.class.getName());

  /**
   * Returns the file's UTF-8 text, or null when nothing exists at the path. A missing file never
   * reaches the error handler, but a file removed between the existence check and the read does.
   */
  @Override
  public String readLicense(LicenseFile licenseFile, String path) {
    File file = new File(path);
    LicenseConfiguration config = licenseFile.getClient();
    Callback[] callbacks = licenseFile.getCallbacks();
    if(!file.exists()) {
      return  null;
    }
    try {
      return IoUtils.readFile(file, StandardCharsets.UTF_8);
    }
    catch (Exception e) {
      logger.debug("Read license file ["  + path + "] content error:" + e.getMessage() + ", try to grant read/write permission to the file.");
      boolean result = CallbackDispatcher.handleError(path, PathAccess.Read, e, config.mergeOptions(callbacks));
      if(result) {
        try {
          return IoUtils.readFile(file, StandardCharsets.UTF_8);
        }
        catch (Exception retryError) {
          logger.debug("Read license file " + path + " content failed again.");
          // Here the retry's exception becomes the cause, so the first failure appears only in the
          // debug message written before the handler ran.
          throw new AccessLicenseFileException(PathAccess.Read, "Accessing(READ) license file error after getting access to path", retryError);
        }
      }
      else {
        throw new AccessLicenseFileException(PathAccess.Read, "Accessing(READ) license file error", e);
      }
    }
  }

  /**
   * There is no existence check, so every write failure goes to the handler, whatever its source,
   * and may be retried once with the same content.
   */
  @Override
  public void writeLicense(LicenseFile licenseFile, String path, String content) {
    File file = new File(path);
    LicenseConfiguration config = licenseFile.getClient();
    Callback[] callbacks = licenseFile.getCallbacks();
    try {
      IoUtils.writeFile(file, content, StandardCharsets.UTF_8);
    }
    catch (Exception e) {
      logger.debug("Write license content to file [" + path + "] error:" + e.getMessage() + ", try to grant read/write permission to the file.");
      boolean result = CallbackDispatcher.handleError(path, PathAccess.Write, e, config.mergeOptions(callbacks));
      if(result) {
        try {
          IoUtils.writeFile(file, content, StandardCharsets.UTF_8);
        }
        catch (Exception retryError) {
          logger.debug("Write license content to file " + path + " failed again.");
          throw new AccessLicenseFileException(PathAccess.Write, "Accessing(WRITE) license file error after getting access to path", e);
        }
      }
      else {
        throw new AccessLicenseFileException(PathAccess.Write, "Accessing(WRITE) license file error", e);
      }
    }
  }

  /**
   * Files.delete throws when nothing exists at the path, so deleting an absent file also goes to
   * the handler and throws if the handler declines.
   */
  @Override
  public void deleteLicense(LicenseFile licenseFile, String path) {
    LicenseConfiguration config = licenseFile.getClient();
    Callback[] callbacks = licenseFile.getCallbacks();
    try {
      deleteFile(path);
    }
    catch (Exception e) {
      logger.debug("Delete license file ["  + path + "] error:" + e.getMessage() + ", try to grant delete permission to the file.");
      boolean result = CallbackDispatcher.handleError(path, PathAccess.Delete, e, config.mergeOptions(callbacks));
      if(result) {
        try {
          deleteFile(path);
        }
        catch (Exception retryError) {
          logger.debug("Write license content to file " + path + " failed again.");
          throw new AccessLicenseFileException(PathAccess.Delete, "Accessing(DELETE) license file error after getting access to path", e);
        }
      }
      else {
        throw new AccessLicenseFileException(PathAccess.Delete, "Accessing(DELETE) license file error", e);
      }
    }
  }

  /**
   * Files.delete also throws for a non-empty directory. Any IOException, including one from the
   * truncating writer, reaches the caller's catch and its handler.
   */
  private void deleteFile(String path) throws IOException {
    File file = new File(path);
    Files.delete(file.toPath());
    // If the file is still there, truncate it to empty.
    if (file.exists()) {
      new FileWriter(file, false).close();
    }
  }
}
