package com.nordedex.isul.impl;

import com.nordedex.isul.DeactivationStatus;
import com.nordedex.isul.ISULException;
import com.nordedex.isul.ISULException.ExceptionCode;
import com.nordedex.isul.LicenseSection;
import com.nordedex.isul.License;
import com.nordedex.isul.LicenseRequest;
import com.nordedex.isul.VersionInfo;
import com.nordedex.isul.LicenseState;
import com.nordedex.isul.LicenseManager;
import com.nordedex.isul.impl.logging.Logger;
import com.nordedex.isul.impl.logging.LoggerFactory;
import com.nordedex.isul.impl.sos.SosSession;
import com.nordedex.isul.impl.web.WebUiController;
import com.nordedex.isul.options.DeactivationOption;
import com.nordedex.isul.options.LicenseOption;
import com.nordedex.isul.util.LicenseUtils;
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

/**
 * Every change to the license goes through writeLock. getLicense reads the volatile field without
 * taking the lock.
 */
public class LicenseManagerImpl implements LicenseManager {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseManagerImpl.class.getName());

    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    private final LicenseConfiguration config;

    /**
     * Volatile so that getLicense sees the latest value without taking the lock.
     */
    private volatile License license;

    private com.nordedex.isul.impl.web.WebUiController webUi;

    private com.nordedex.isul.impl.sos.SosSession sos;

    public LicenseManagerImpl(String uiUrl, String apiUrl, Map<String, String> configuration, List<LicenseOption> licenseOptions, Map<LicenseSection, String> sectionTokens, JSONArray publicKeyPins) {
        this.config = new LicenseConfiguration(uiUrl, apiUrl, configuration, licenseOptions, sectionTokens, publicKeyPins);
    }

    public LicenseConfiguration getConfiguration() {
        return config;
    }

    @Override
    public License validate(final String reason, final LicenseOption... options) {
        // writeLock keeps threads of this manager apart. The .lck file lock below keeps other
        // processes apart.
        this.writeLock.lock();
        LOG.debug("validate reason = " + reason);
        try {
            final LicenseRequest request = new LicenseRequest(config, reason, options);
            Optional<File> licFile = getLockerFile();
            if (licFile.isPresent()) {
                // tryLock does not block. A null lock means another process holds it, so this call
                // only reads that process's result and does not save.
                try (RandomAccessFile raf = new RandomAccessFile(licFile.get(), "rw");
                     FileChannel fc = raf.getChannel();
                     FileLock ignored = fc.tryLock()) {
                    if (ignored == null) {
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
            // When no refresh happened, the result is built from the license left by an earlier
            // call, which may be null.
            return LicenseUtils.createResult(reason, license, config.mergeOptions(options));
        } finally {
            this.writeLock.unlock();
        }
    }

    /**
     * The license is loaded and saved only when License.shouldRefresh says so; otherwise the
     * license in memory is left unchanged.
     */
    private void refreshLicense(LicenseRequest request) {
        if (License.shouldRefresh()) {
            loadLicense(request);
            saveLicense(request);
        }
    }

    private void loadLicense(LicenseRequest request) {
        this.license = License.load(request);
    }

    private void saveLicense(LicenseRequest request) {
        if (this.license != null) {
            this.license.save(request);
        }
    }

    /**
     * Paths are checked in the order user-based, node-locked, general. Returns null when none
     * exists, and validate then refreshes without a file lock.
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
     * Tries, in order, a file next to the license, a fixed name in the working directory, then the
     * same name in the user's home. For example, /data/app.lic gives /data/app.lic.lck.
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

    private Optional<File> createLockerFile(String lockFile) {
        File result = new File(lockFile);
        try {
            // If the file already exists, createNewFile returns false and the existing file is
            // used as it is.
            result.createNewFile();
            return Optional.of(result);
        } catch (IOException | SecurityException e) {
            LOG.info("Cannot create the locker file in path: " + lockFile + ", error: " + e.getMessage());
            return Optional.empty();
        }
    }


    public void setLicense(License result) {
        this.writeLock.lock();
        try {
            this.license = result;
        } finally {
            this.writeLock.unlock();
        }
    }

    @Override
    public void activate(String reason, LicenseOption... options) {
        activateViaWebUi(reason, options);
    }

    /**
     * One session is reused until clearSos runs. Each call resets its reason, manager,
     * configuration and options before starting it.
     */
    @Override
    public void activateViaSos(String reason, LicenseOption... options) {
        if (sos == null) {
            sos = new SosSession();
        }
        sos.setReason(reason);
        sos.setManager(this);
        sos.setConfiguration(config);
        sos.setOptions(options);
        sos.start();
    }

    public void activateViaSosWithCallback(String reason, String clientId, LicenseOption... options) {
        if (sos == null) {
            sos = new SosSession();
        }
        sos.setReason(clientId);
        sos.setKey(reason);
        sos.setManager(this);
        sos.setConfiguration(config);
        sos.setOptions(options);
        // Node-locked activations redirect to all-set and all others to activation-successful. The
        // session is closed only on success or failure; any other result leaves it open.
        sos.setCallback(result -> {
            String redirectPath = "activation-successful";
            if (result.getActivationType() != null && result.getActivationType().equals(LicenseManager.NODE_LOCKED_TYPE)) {
                redirectPath = "all-set";
            }
            if (webUi != null && !webUi.isClosed()) {
                if (result.isSuccess()) {
                    webUi.finish(redirectPath, "");
                    sos.close();
                } else if (result.isFailure()) {
                    webUi.finish(redirectPath, result.getMessage());
                    sos.close();
                }
            } else {
                if (result.isSuccess()) {
                    sos.getListener().onResult(sos, true, "");
                    sos.close();
                } else if (result.isFailure()) {
                    sos.getListener().onResult(sos, false, result.getMessage());
                    sos.close();
                }
            }
        });
    }

    /**
     * Each call replaces webUi with a new controller, which the SOS callback then uses.
     */
    protected void activateViaWebUi(final String reason, LicenseOption[] options) {
        LOG.info("Start to activate an ISUL license");

        webUi = new WebUiController();
        webUi.setReason(reason);
        webUi.setManager(this);
        webUi.setBridge(config.createJavascriptBridge(webUi, this, options));
        webUi.setConfiguration(config);

        LOG.info("Will show ISUL WebUI");
        String launchUrl = buildWebUiUrl(config.getUiUrl());
        webUi.open(launchUrl, options);
    }

    @Override
    public LicenseState getLicense() {
        return license;
    }

    /**
     * Always reloads from the store, unlike validate. Returns null when nothing could be loaded.
     */
    @Override
    public License backgroundCheck(LicenseOption... options) {
        this.writeLock.lock();
        try {
            final LicenseRequest request = new LicenseRequest(config, BACKGROUND_CHECK_ACTION, options);
            loadLicense(request);
            if (license == null) {
                return null;
            }
            license.checkStatus(request);

            return LicenseUtils.createResult(BACKGROUND_CHECK_ACTION, license, config.mergeOptions(options));
        } finally {
            this.writeLock.unlock();
        }
    }

    @Override
    public DeactivationStatus getDeactivationStatus(LicenseOption... options) {
        this.writeLock.lock();
        try {
            LOG.debug("GetUserDeactivationStatus");
            final LicenseRequest request = new LicenseRequest(config, BACKGROUND_CHECK_ACTION, options);
            loadLicense(request);
            // Returned when no license could be loaded.
            DeactivationStatus defDeactStatus = new DeactivationStatus(-1, -1, -1, license);
            if (license == null) {
                LOG.error("The current activation is null, cannot get user deactivation status");
                return defDeactStatus;
            }
            return license.getDeactivationStatus(request);
        } finally {
            this.writeLock.unlock();
        }
    }

    @Override
    public boolean isEntitled(Map<String, String> moduleIds) {
        this.writeLock.lock();
        try {
            final LicenseRequest request = new LicenseRequest(config);
            // Uses the license in memory without reloading it. Returns false when there is no
            // license or the map is null or empty.
            if (license == null || moduleIds == null || moduleIds.isEmpty()) return false;
            return license.isEntitled(request, moduleIds);
        } finally {
            this.writeLock.unlock();
        }
    }

    @Override
    public void deactivate(DeactivationOption options) {
        this.writeLock.lock();
        try {
            // The license is cleared first, so it stays cleared even if deletion fails. Every
            // configured path is tried, and failures are logged rather than thrown.
            license = null;
            final LicenseRequest request = new LicenseRequest(config, new LicenseOption[]{options});
            for (String licensePath : config.getLicensePaths()) {
                try {
                    config.getLicenseStore().delete(request, licensePath);
                } catch (Exception e) {
                    LOG.info("Cannot remove license file: " + licensePath + ", error is: " + e.getMessage(), e);
                }
            }
        } finally {
            this.writeLock.unlock();
        }
    }

    @Override
    public void deactivate() {
        deactivate((DeactivationOption) null);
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

    private String buildWebUiUrl(String onlineUiUrl) {
        if (StringUtils.isEmpty(onlineUiUrl)) {
            throw new ISULException(ExceptionCode.MISSING_REQUIRED_CONFIGURATION, "The uiURL parameter is required");
        }

        final StringBuilder url = new StringBuilder(onlineUiUrl);
        url.append("?p=").append(config.getRequiredConfig(PRODUCT_ID_KEY));
        url.append("&l=").append(config.getConfigOrDefault(LOCALE_KEY, DEFAULT_LOCALE));
        url.append("&c=").append(config.getEncodedLaunchConfiguration());

        // show console panel if needed
        if (config.isShowConsole()) {
            url.append("&show_console=yes");
        }

        return url.toString();
    }

}
