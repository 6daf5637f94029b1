/*
 * Implements the license manager on top of one LicenseConfiguration and a shared volatile license
 * field. Validation, background checks, deactivation-status queries, entitlement saves and
 * deactivation each run under the write lock, and getLicense reads the field without locking.
 * validate adds a cross-process guard: an OS file lock on a ".lck" file next to the first existing
 * license file decides whether this process refreshes and saves the license or only reloads it.
 * Activation opens either a web UI or a browser-based SOS flow, each given this manager and the
 * configuration. The builder calls getConfiguration after construction to finish setting the
 * configuration up.
 */
package com.nordedex.isul.impl;

import com.nordedex.isul.GetUserDeactivationStatusResult;
import com.nordedex.isul.ISULActivation;
import com.nordedex.isul.ISULException;
import com.nordedex.isul.ISULException.ExceptionCode;
import com.nordedex.isul.LicenseClient;
import com.nordedex.isul.LicenseFile;
import com.nordedex.isul.LicenseSection;
import com.nordedex.isul.VersionInfo;
import com.nordedex.isul.LicenseManager;
import com.nordedex.isul.callback.Callback;
import com.nordedex.isul.callback.PathAccessCallback;
import com.nordedex.isul.impl.logging.Logger;
import com.nordedex.isul.impl.logging.LoggerFactory;
import com.nordedex.isul.impl.sos.BrowserActivation;
import com.nordedex.isul.impl.web.WebActivationUi;
import com.nordedex.isul.util.CallbackDispatcher;
import com.nordedex.isul.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;

public class LicenseManagerImpl implements LicenseManager, LicenseClient {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseManagerImpl.class.getName());

    /**
     * Operations that load or replace the license, and isEntitled, take the write lock so they run
     * one at a time within this JVM; the file lock in validate covers other processes.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    private final LicenseConfiguration config;

    /**
     * Volatile so that getLicense, which takes no lock, sees the latest value written under the
     * write lock.
     */
    private volatile ISULActivation license;

    /**
     * Set by activateViaWebUi and cleared by clearWebUi; activateViaSosWithCallback checks it to
     * decide where to report sign-in results.
     */
    private com.nordedex.isul.impl.web.WebActivationUi webUi;

    /**
     * Created on first SOS activation and reused until clearSos; its reason, config and callbacks
     * are reset on each call.
     */
    private com.nordedex.isul.impl.sos.BrowserActivation sos;

    public LicenseManagerImpl(String uiUrl, String apiUrl, Map<String, String> configuration, List<Callback> licenseOptions, Map<LicenseSection, String> sectionTokens, JSONArray publicKeyPins) {
        this.config = new LicenseConfiguration(uiUrl, apiUrl, configuration, licenseOptions, sectionTokens, publicKeyPins);
    }

    public LicenseConfiguration getConfiguration() {
        return config;
    }

    @Override
    public ISULActivation validate(final String reason, final Callback... options) {
        this.writeLock.lock();
        LOG.debug("validate reason = " + reason);
        try {
            final LicenseFile request = new LicenseFile(config, reason, options);
            // Empty when no configured license file exists yet or no lock file could be created;
            // the refresh then runs without a file lock.
            Optional<File> lockFile = getLockerFile();
            if (lockFile.isPresent()) {
                try (RandomAccessFile raf = new RandomAccessFile(lockFile.get(), "rw");
                     FileChannel fc = raf.getChannel();
                     FileLock fileLock = fc.tryLock()) {
                    if (fileLock == null) {
                        LOG.info("Another JVM process is holding the license file to update");
                        loadLicense(request);
                    } else {
                        LOG.info("Get the file lock successfully, reload and refresh it normally.");
                        refreshLicense(request);
                    }
                } catch (SecurityException | IOException e) {
                    LOG.warn("Failed to lock the license file to update, the license file might be updated concurrently: " + e.getMessage());
                    refreshLicense(request);
                }
            } else {
                LOG.warn("Cannot create the locker file, the license file might be updated concurrently.");
                refreshLicense(request);
            }
            // Passes the current license, which stays unchanged when no phone-home was needed and
            // may be null, together with the merged options.
            return CallbackDispatcher.notifyValidationFinished(reason, license, config.mergeOptions(options));
        } finally {
            this.writeLock.unlock();
        }
    }

    /**
     * The license is loaded and saved only when ISULActivation.needsPhoneHome says so; otherwise the
     * license in memory is left unchanged.
     */
    private void refreshLicense(LicenseFile request) {
        // Loading must come before saving, because saveLicense refreshes whatever activation the
        // load just put into the field.
        if (ISULActivation.needsPhoneHome()) {
            loadLicense(request);
            saveLicense(request);
        }
    }

    private void loadLicense(LicenseFile request) {
        // Replaces the shared license with whatever findActivation returns, including null;
        // callers check for null afterwards.
        this.license = ISULActivation.findActivation(request);
    }

    private void saveLicense(LicenseFile request) {
        if (this.license != null) {
            this.license.refresh(request);
        }
    }

    /**
     * The first existing path in getLicensePaths order wins, so a user-based file is preferred
     * over node-locked and general ones.
     */
    private String findLicenseFile() {
        for (String licensePath : config.getLicensePaths()) {
            if (Files.exists(Path.of(licensePath))) {
                return licensePath;
            }
        }
        return null;
    }

    /**
     * Tries "<license path>.lck" first, so a license at /data/app.lic gives /data/app.lic.lck. It
     * then tries a fixed name in the working directory, then the same name in the user's home
     * directory. A later location is tried only when creation at an earlier one throws.
     */
    private Optional<File> getLockerFile() {
        String licensePath = findLicenseFile();
        if (licensePath == null) return Optional.empty();
        String lockFile = licensePath + ".lck";
        Optional<File> result = createLockerFile(lockFile);
        if (result.isEmpty()) {
            lockFile = ".geneious.lic.lck";
            result = createLockerFile(lockFile);
        }
        if (result.isEmpty()) {
            lockFile = System.getProperty("user.home") +"/.geneious.lic.lck";
            result = createLockerFile(lockFile);
        }
        return result;
    }

    /**
     * A false result from createNewFile, meaning the file already exists, is ignored, so an
     * existing lock file counts as success; only an exception yields an empty result.
     */
    private Optional<File> createLockerFile(String lockFile) {
        File result = new File(lockFile);
        try {
            result.createNewFile();
            return Optional.of(result);
        } catch (IOException | SecurityException e) {
            LOG.info("Cannot create the locker file in path: " + lockFile + ", error: " + e.getMessage());
            return Optional.empty();
        }
    }


    /**
     * Takes the write lock so that replacing the license does not interleave with validate or the
     * other locked operations.
     */
    public void setLicense(ISULActivation result) {
        this.writeLock.lock();
        try {
            this.license = result;
        } finally {
            this.writeLock.unlock();
        }
    }

    @Override
    public void activate(String reason, Callback... options) {
        activateViaWebUi(reason, options);
    }

    @Override
    public void activateViaSos(String reason, Callback... options) {
        if (sos == null) {
            sos = new BrowserActivation();
        }
        sos.setReason(reason);
        sos.setIsulManager(this);
        sos.setConfig(config);
        sos.setLocalCallbacks(options);
        sos.showDialog();
    }

    /**
     * Unlike activateViaSos, this sets an override URL and registers a result listener but does
     * not call showDialog.
     */
    public void activateViaSosWithCallback(String overrideUrl, String reason, Callback... options) {
        if (sos == null) {
            sos = new BrowserActivation();
        }
        sos.setReason(reason);
        sos.setOverrideUrl(overrideUrl);
        sos.setIsulManager(this);
        sos.setConfig(config);
        sos.setLocalCallbacks(options);
        // Results that are neither signed in nor failed are ignored. A NODE_LOCKED detail
        // redirects to "all-set" and anything else to "activation-successful". An open web UI is
        // notified, and otherwise the SOS dialog is; in both cases the SOS session is then signed
        // out.
        sos.addStateListener(result -> {
            String redirectPath = "activation-successful";
            if (result.getDetail() != null && result.getDetail().equals(LicenseManager.NODE_LOCKED_TYPE)) {
                redirectPath = "all-set";
            }
            if (webUi != null && !webUi.isClosed()) {
                if (result.isSignedIn()) {
                    webUi.notifyResult(redirectPath, "");
                    sos.signOut();
                } else if (result.isFailed()) {
                    webUi.notifyResult(redirectPath, result.getReason());
                    sos.signOut();
                }
            } else {
                if (result.isSignedIn()) {
                    sos.getDialog().onSignInResult(sos, true, "");
                    sos.signOut();
                } else if (result.isFailed()) {
                    sos.getDialog().onSignInResult(sos, false, result.getReason());
                    sos.signOut();
                }
            }
        });
    }

    protected void activateViaWebUi(final String reason, Callback[] options) {
        LOG.info("Start to activate an ISUL license");

        // Each call creates a new web UI and replaces the previous reference; the bridge receives
        // the same call-time options as show.
        webUi = new WebActivationUi();
        webUi.setReason(reason);
        webUi.setManager(this);
        webUi.setBridge(config.createJavascriptBridge(webUi, this, options));
        webUi.setConfig(config);

        LOG.info("Will show ISUL WebUI");
        // buildWebUiUrl throws before anything is shown when the UI URL is empty.
        String launchUrl = buildWebUiUrl(config.getUiUrl());
        webUi.show(launchUrl, options);
    }

    @Override
    public ISULActivation getLicense() {
        // No lock is taken; the result is null before any load and after deactivate.
        return license;
    }

    /**
     * Always reloads from the store, unlike validate. Returns null when nothing could be loaded;
     * the empty activation that stands for no license file has no activation data.
     */
    @Override
    public ISULActivation backgroundCheck(Callback... options) {
        this.writeLock.lock();
        try {
            final LicenseFile request = new LicenseFile(config, BACKGROUND_CHECK_ACTION, options);
            loadLicense(request);
            if (license == null || license.getActivationData() == null) {
                return null;
            }
            license.update(request, true);

            return CallbackDispatcher.notifyValidationFinished(BACKGROUND_CHECK_ACTION, license, config.mergeOptions(options));
        } finally {
            this.writeLock.unlock();
        }
    }

    @Override
    public GetUserDeactivationStatusResult getDeactivationStatus(Callback... options) {
        this.writeLock.lock();
        try {
            LOG.debug("GetUserDeactivationStatus");
            final LicenseFile request = new LicenseFile(config, BACKGROUND_CHECK_ACTION, options);
            loadLicense(request);
            // The -1 fields mark that no status was fetched; the result still carries the license,
            // which may be null.
            GetUserDeactivationStatusResult defDeactStatus = new GetUserDeactivationStatusResult(-1, -1, -1, license);
            if (license == null || license.getActivationData() == null) {
                LOG.error("The current activation is null, cannot get user deactivation status");
                return defDeactStatus;
            }
            return license.getUserDeactivationStatus(request);
        } finally {
            this.writeLock.unlock();
        }
    }

    @Override
    public boolean isEntitled(Map<String, String> settings) {
        this.writeLock.lock();
        try {
            final LicenseFile request = new LicenseFile(config);
            // Uses the license in memory without reloading it. Returns false when there is no
            // license (or only the empty one) or the map is null or empty.
            if (license == null || license.getActivationData() == null || settings == null || settings.isEmpty()) return false;
            return license.saveActivationData(request, settings);
        } finally {
            this.writeLock.unlock();
        }
    }

    @Override
    public void deactivate(PathAccessCallback options) {
        this.writeLock.lock();
        try {
            // Cleared first so that getLicense reports no license even if deleting a file fails.
            license = null;
            // From deactivate() the option is null, so the request gets a one-element array
            // holding null.
            final LicenseFile request = new LicenseFile(config, new Callback[]{options});
            for (String licensePath : config.getLicensePaths()) {
                // Each path is tried on its own; a failure is logged and the next path is still
                // attempted, so no exception leaves this method.
                try {
                    config.getLicenseStore().deleteLicense(request, licensePath);
                } catch (Exception e) {
                    LOG.error("Cannot remove license file: " + licensePath + ", error is: " + e.getMessage(), e);
                }
            }
        } finally {
            this.writeLock.unlock();
        }
    }

    @Override
    public void deactivate() {
        deactivate(null);
    }

    public void clearWebUi() {
        webUi = null;
    }

    public void clearSos() {
        sos = null;
    }

    @Override
    public String getVersion() {
        return VersionInfo.getVersion();
    }

    private String buildWebUiUrl(String uiUrl) {
        if (StringUtils.isEmpty(uiUrl)) {
            throw new ISULException(ExceptionCode.MISSING_REQUIRED_CONFIGURATION, "The uiURL parameter is required");
        }

        final StringBuilder url = new StringBuilder(uiUrl);
        url.append("?p=").append(config.getRequiredConfig(PRODUCT_ID_KEY));
        url.append("&l=").append(config.getConfigOrDefault(LOCALE_KEY, LicenseManager.DEFAULT_LOCALE));
        url.append("&c=").append(config.getEncodedLaunchConfiguration());

        // show console panel if needed
        if (config.isShowConsole()) {
            url.append("&show_console=yes");
        }

        return url.toString();
    }

}
