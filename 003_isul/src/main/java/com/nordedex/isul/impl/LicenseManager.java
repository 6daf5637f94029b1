package com.nordedex.isul.impl;

import com.nordedex.isul.DeactivationStatus;
import com.nordedex.isul.GetUserDeactivationStatusResult;
import com.nordedex.isul.ISULException;
import com.nordedex.isul.LicenseClient;
import com.nordedex.isul.LicenseFile;
import com.nordedex.isul.LicenseSection;
import com.nordedex.isul.LicenseState;
import com.nordedex.isul.SdkVersion;
import com.nordedex.isul.callback.Callback;
import com.nordedex.isul.callback.PathAccessCallback;
import com.nordedex.isul.impl.logging.Logger;
import com.nordedex.isul.impl.logging.LoggerFactory;
import com.nordedex.isul.impl.web.JavascriptBridge;
import com.nordedex.isul.impl.web.WebView;
import com.nordedex.isul.util.CallbackDispatcher;
import com.nordedex.isul.util.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;

/**
 * Methods that build a LicenseFile snapshot and then read or replace the activation do so under
 * the write lock, so only one of them runs at a time.
 */
public class LicenseManager implements LicenseClient {
    private static final Logger logger = LoggerFactory.getLogger(LicenseManager.class.getName());
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();

    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    private final LicenseContext config;
    private volatile DeactivationStatus activation;
    /**
     * Set once the first snapshot has been turned into an activation; later calls only refresh it.
     * registerCallback nulls the activation without clearing this flag, so the activation stays
     * null until setActivation is called.
     */
    private final AtomicBoolean activated = new AtomicBoolean(false);
    private WebView webUi;

    public LicenseManager(String uiUrl, String baseUrl, Map<String, String> configMap, List<Callback> licenses, Map<LicenseSection, String> sections, JSONArray array) {
        config = new LicenseContext(uiUrl, baseUrl, configMap, licenses, sections, array);
    }

    public LicenseContext getConfig() {
        return config;
    }


    /**
     * Failures while reading the snapshot or refreshing are logged and swallowed. Callbacks are
     * still dispatched with the current activation, which may be null.
     */
    @Override
    public DeactivationStatus validate3(String reason, Callback... callbacks) {
        this.writeLock.lock();
        logger.info("validate reason = " + reason);
        try {
            try {
                LicenseFile snapshot = new LicenseFile(this.config, reason, callbacks);
                this.initActivation(snapshot);
                this.refreshActivation(snapshot);
            } catch (Exception ex) {
                logger.error("Unknown validate() method error: " + ex.getMessage(), ex);
            }

            return CallbackDispatcher.dispatch(reason, this.activation, this.config.mergeLicenses(callbacks));
        } finally {
            this.writeLock.unlock();
        }
    }

    /**
     * Builds the activation only on the first call. If fromLicenseFile yields null, the flag is
     * still set and later calls do not retry.
     */
    private void initActivation(LicenseFile snapshot) {
        if (!activated.get()) {
            activation = DeactivationStatus.fromLicenseFile(snapshot);
            activated.set(true);
        }
    }

    private void refreshActivation(LicenseFile snapshot) {
        if (activation != null) {
            activation.refresh(snapshot);
        }
    }

    public void setActivation(DeactivationStatus activation) {
        this.writeLock.lock();
        try {
            this.activation = activation;
        } finally {
            this.writeLock.unlock();
        }

    }

    @Override
    public void activate(String reason, Callback... callbacks) {
        showActivationUi(reason, callbacks);
    }

    /**
     * Runs without the lock and replaces webUi on each call. buildUiUrl can throw after webUi has
     * already been replaced.
     */
    protected void showActivationUi(String reason, Callback[] callbacks) {
        logger.trace("Start to activate an ISUL license");
        webUi = new WebView();
        webUi.setReason(reason);
        webUi.setLicenseManager(this);

        JavascriptBridge javascriptBridge = config.createBridge(webUi, this, callbacks);
        webUi.setJavascriptBridge(javascriptBridge);
        webUi.setContext(config);

        logger.trace("Will show ISUL WebUI");

        String url = this.buildUiUrl(config.getUiUrl());
        webUi.show(url, callbacks);
    }

    /**
     * Reads the volatile field without taking the lock.
     */
    @Override
    public LicenseState getLicenseState() {
        return activation;
    }

    @Override
    public DeactivationStatus backgroundCheck(Callback... licenses) {
        this.writeLock.lock();

        try {
            LicenseFile snapshot = new LicenseFile(this.config, "Background Check", licenses);
            this.initActivation(snapshot);
            if (this.activation == null) {
                return null;
            } else {
                this.activation.backgroundCheck(snapshot);
                return CallbackDispatcher.dispatch("Background Check", activation, this.config.mergeLicenses(licenses));
            }
        } finally {
            this.writeLock.unlock();
        }
    }

    @Override
    public GetUserDeactivationStatusResult getDeactivationStatus(Callback... callbacks) {
        this.writeLock.lock();

        try {
            logger.info("GetUserDeactivationStatus");
            LicenseFile snapshot = new LicenseFile(this.config, "Background Check", callbacks);
            this.initActivation(snapshot);
            // Returned as is when no activation exists; otherwise the activation builds the
            // result.
            GetUserDeactivationStatusResult result = new GetUserDeactivationStatusResult(-1, -1, -1, activation);
            if (activation == null) {
                logger.error("The current activation is null, cannot get user deactivation status");
                return result;
            }
            return activation.getUserDeactivationStatus(snapshot);
        } finally {
            this.writeLock.unlock();
        }
    }

    /**
     * Returns false without consulting the activation when none exists, or when the map is null or
     * empty.
     */
    @Override
    public boolean checkConfiguration(Map<String, String> configMap) {
        this.writeLock.lock();

        try {
            LicenseFile snapshot = new LicenseFile(this.config);
            if (activation == null) {
                return false;
            } else if (configMap != null && !configMap.isEmpty()) {
                return this.activation.checkConfiguration(snapshot, configMap);
            } else {
                return false;
            }
        } finally {
            this.writeLock.unlock();
        }
    }

    /**
     * Clears the in-memory activation, then tries every configured license path. A failure on one
     * path is logged and the remaining paths are still attempted.
     */
    @Override
    public void registerCallback(PathAccessCallback callback) {
        this.writeLock.lock();

        try {
            this.activation = null;
            LicenseFile snapshot = new LicenseFile(this.config, new Callback[]{callback});
            for (String path : this.config.getLicensePaths()) {
                try {
                    this.config.getStore().deleteLicense(snapshot, path);
                } catch (Exception e) {
                    logger.error("Cannot remove license file: " + path + ", error is: " + e.getMessage(), e);
                }
            }
        } finally {
            this.writeLock.unlock();
        }
    }

    @Override
    public void release() {
        // The cast selects the PathAccessCallback overload. The snapshot then holds a single null
        // callback.
        this.registerCallback((PathAccessCallback)null);
    }

    public void resetWebUi() {
        this.webUi = null;
    }

    /**
     * Returns the SDK version string.
     */
    @Override
    public String getLicenseKey() {
        return SdkVersion.getVersion();
    }

    /**
     * Example: uiUrl "U", ProductID "P", no Locale key and LaunchConfiguration "a=b" give
     * "U?p=P&l=en-us&c=a%3Db". Only the launch configuration is URL-encoded.
     */
    private String buildUiUrl(String uiUrl) {
        if (StringUtils.isBlank(uiUrl)) {
            String msg = "The uiURL parameter is required";
            throw new ISULException(ISULException.ExceptionCode.MISSING_REQUIRED_CONFIGURATION, msg);
        } else {
            StringBuilder builder = new StringBuilder(uiUrl);
            builder.append("?p=").append(this.config.getRequiredConfig("ProductID"));
            builder.append("&l=").append(this.config.getConfigOrDefault("Locale","en-us"));
            builder.append("&c=").append(this.config.getEncodedLaunchConfiguration());
            return builder.toString();
        }
    }
}
