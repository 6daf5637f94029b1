package com.nordedex.isul;

import com.nordedex.isul.ISULException.ExceptionCode;
import com.nordedex.isul.callback.ActivationInfo;
import com.nordedex.isul.callback.PathErrorCallback;
import com.nordedex.isul.impl.ActivationCallback;
import com.nordedex.isul.impl.logging.Logger;
import com.nordedex.isul.impl.logging.LoggerFactory;
import com.nordedex.isul.util.CallbackDispatcher;
import com.nordedex.isul.util.LicensePaths;
import com.nordedex.isul.util.ProductDefaults;
import com.nordedex.isul.util.ProductSupport;
import com.nordedex.isul.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point; get an instance through builder(), whose build() returns the implementation.
 */
public interface LicenseClient {

    /**
     * Keys into the Builder's configuration map; build() fills in defaults for most of them.
     */
    String PRODUCT_ID = "ProductID";
    String PRODUCT_VERSION = "ProductVersion";
    String PRODUCT_BUILD_NUMBER = "ProductBuildNumber";
    String PRODUCT_BUILD_TYPE = "ProductBuildType";
    String LOCALE = "Locale";

    String LICENSE_PATH = "LicensePath";
    String LICENSE_PATH_USER_BASED = "LicensePathUserBased";
    String LICENSE_PATH_NODE_LOCKED = "LicensePathNodeLocked";
    String ACTIVATION_TOKEN_KEY = "ActivationTokenKey";
    String SESSION_TOKEN_KEY = "SessionTokenKey";
    String APPLICATION_DATA_TOKEN_KEY = "ApplicationDataTokenKey";
    String PUBLIC_KEY_PINS = "PublicKeyPins";
    String CLIENT_REQUEST_ID = "ClientRequestID";
    String LAUNCH_CONFIGURATION = "LaunchConfiguration";

    String APP_LAUNCH_TITLE = "App Launch";
    String ACTIVATION_TITLE = "Activation";
    String ABOUT_DIALOG_TITLE = "About Dialog";
    String SETTINGS_DIALOG_TITLE = "Settings Dialog";
    String BACKGROUND_CHECK_TITLE = "Background Check";
    String RENEW_DIALOG_TITLE = "Renew Dialog";
    String CHANGE_ACTIVATION_TITLE = "Change Activation";
    String DEACTIVATION_TITLE = "Deactivation";

    String APPLICATION_DATA_KEY = "applicationData";
    String CONFIGURATION_DATA_KEY = "configurationData";

    String TITLE_KEY = "title";
    String TYPE_KEY = "type";
    String LICENSEE_KEY = "licensee";
    String NAME_KEY = "name";
    String LICENSEE_NAME_KEY = "licenseeName";
    String PLAN_KEY = "plan";
    String EXPIRATION_DATE_KEY = "expirationDate";
    String MACHINE_ID_KEY = "machineID";
    String ACTIVATION_ID_KEY = "activationID";
    String ENTITLEMENT_ID_KEY = "entitlementID";
    String USER_KEY = "user";
    String EMAIL_KEY = "email";

    String ACTIVATION_TOKEN_FIELD = "activationToken";
    String SESSION_TOKEN_FIELD = "sessionToken";

    String ACTIVATION_TYPE_KEY = "activationType";
    String USER_BASED_TYPE = "USER_BASED";
    String NODE_LOCKED_TYPE = "NODE_LOCKED";

    /**
     * Stored by build() for an unset version, build number or build type, so those keys are always
     * present.
     */
    String EMPTY = "";

    String STATUS_KEY = "Status";

    String SENDING_REQUEST_MESSAGE = "Sending request";

    String DEFAULT_LOCALE = "en-us";
    String SN_ACTIVATION_TYPE = "SN_ACTIVATION";
    String LEGACY_SERVER_TYPE = "LEGACY_SERVER";

    String VIEWER_MODE_TYPE = "VIEWER_MODE";
    String OK_STATUS = "Ok";

    String EXTERNAL_BROWSER_TYPE = "EXTERNAL_BROWSER";

    ISULActivation validate(String applicationName, ActivationInfo... callbacks);

    void activate(String applicationName, ActivationInfo... callbacks);

    void renew(String applicationName, ActivationInfo... callbacks);

    String getProductName();

    LicenseState getLicenseState();

    boolean applySettings(Map<String, String> settings);

    ISULActivation checkLicense(ActivationInfo... callbacks);

    UserDeactivationStatus createSession(ActivationInfo... callbacks);

    void shutdown();

    void addCallback(PathErrorCallback callback);

    static Builder builder() {
        return new Builder();
    }

    /**
     * Collects settings and validates them only in build(); no setter rejects a value. Holds
     * mutable state without synchronization, so use one builder from one thread.
     */
    class Builder {
        private static final Logger LOGGER =  LoggerFactory.getLogger(Builder.class.getName());

        private String apiUrl;
        private String onlineUiUrl;
        private String productName;
        private Map<String, String> configuration = new HashMap<>();
        private List<ActivationInfo> callbacks = new ArrayList<>();
        private LicenseListener listener;
        private ErrorHandler errorHandler;
        private Map<LicenseSection, String> sectionTokens = new HashMap<>();
        private JSONArray publicKeyPins = new JSONArray();
        private WebUIConfiguration webUiConfiguration = new WebUIConfiguration();
        private boolean silent;

        private Builder() {
        }

        /**
         * Also copied into the web UI configuration, which build() serializes into
         * LAUNCH_CONFIGURATION. The other URL setters work the same way.
         */
        public Builder setApiUrl(String apiUrl) {
            this.apiUrl = apiUrl;
            webUiConfiguration.setApi(apiUrl);
            return this;
        }

        public Builder setOnlineUiUrl(String onlineUiUrl) {
            this.onlineUiUrl = onlineUiUrl;
            webUiConfiguration.setUi(onlineUiUrl);
            return this;
        }

        /**
         * A null array leaves the previous callbacks in place. Log callbacks are registered
         * globally right away, even if build() later throws or is never called.
         */
        public Builder setCallbacks(ActivationInfo...  callbacks) {
            if (callbacks == null) {
                return this;
            }
            // Arrays.asList wraps the caller's array instead of copying it, so later writes to
            // that array show through.
            this.callbacks = Arrays.asList(callbacks);
            CallbackDispatcher.registerLoggers(callbacks);
            return this;
        }

        public Builder setDomain(String domain) {
            webUiConfiguration.setDomain(domain);
            return this;
        }

        /**
         * This is the only section token key the builder exposes; build() maps it to
         * eApplicationData.
         */
        public Builder setApplicationDataTokenKey(String newApplicationDataTokenKey) {
            configuration.put(APPLICATION_DATA_TOKEN_KEY, newApplicationDataTokenKey);

            return this;
        }

        public Builder setProductName(String productName) {
            this.productName = productName;
            return this;
        }

        public Builder setProductId(String productId) {
            configuration.put(PRODUCT_ID, productId);
            return this;
        }

        public Builder setProductVersion(String productVersion) {
            configuration.put(PRODUCT_VERSION, productVersion);
            return this;
        }

        public Builder setProductBuildNumber(String productBuildNumber) {
            configuration.put(PRODUCT_BUILD_NUMBER, productBuildNumber);
            return this;
        }

        public Builder setProductBuildType(String productBuildType) {
            configuration.put(PRODUCT_BUILD_TYPE, productBuildType);
            return this;
        }

        public Builder setLocale(String locale) {
            configuration.put(LOCALE, locale);
            return this;
        }

        public Builder setLicensePathUserBased(String licensePathUserBased) {
            configuration.put(LICENSE_PATH_USER_BASED, licensePathUserBased);
            return this;
        }

        public Builder setLicensePathNodeLocked(String licensePathNodeLocked) {
            configuration.put(LICENSE_PATH_NODE_LOCKED, licensePathNodeLocked);
            return this;
        }

        /**
         * Kept as raw text. build() parses it as a JSON array and fails with
         * CONFIGURATION_SYNTAX_ERROR if it cannot.
         */
        public Builder setPublicKeyPins(String publicKeyPins) {
            configuration.put(PUBLIC_KEY_PINS, publicKeyPins);
            return this;
        }

        public Builder setListener(LicenseListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorHandler(ErrorHandler errorHandler) {
            this.errorHandler = errorHandler;
            return this;
        }

        public Builder setOdtUrl(String odtUrl) {
            webUiConfiguration.setOdt(odtUrl);
            return this;
        }

        public Builder setHelpUrl(String helpUrl) {
            webUiConfiguration.setHelp(helpUrl);
            return this;
        }

        public Builder setGwaUrl(String gwaUrl) {
            webUiConfiguration.setGwa(gwaUrl);
            return this;
        }

        public Builder setGwdUrl(String gwdUrl) {
            webUiConfiguration.setGwd(gwdUrl);
            return this;
        }

        public Builder setLicenseServer(String url) {
            webUiConfiguration.setLs(url);
            return this;
        }

        public Builder setClientRequestId(String clientId) {
            configuration.put(CLIENT_REQUEST_ID, clientId);
            return this;
        }

        public Builder setSilent(boolean silent) {
            this.silent = silent;
            return this;
        }

        /**
         * Checks the required URLs, writes defaults into this builder's own map and creates the
         * client. The defaults stay behind, so a second build() on the same builder reuses them,
         * including the generated client request ID.
         */
        public LicenseClient build() {
            // Null and empty are treated alike here and for every optional setting below.
            if (StringUtils.isNullOrEmpty(apiUrl)) {
                throw new ISULException(ExceptionCode.MISSING_REQUIRED_CONFIGURATION, "The apiUrl is required");
            }

            if (StringUtils.isNullOrEmpty(onlineUiUrl)) {
                throw new ISULException(ExceptionCode.MISSING_REQUIRED_CONFIGURATION, "The onlineUIUrl is required");
            }

            // The product ID has to be settled first, because the support check, product name,
            // license paths and key pins all derive from it.
            String productId = getConfigValue(PRODUCT_ID);
            if (StringUtils.isNullOrEmpty(productId)) {
                productId = LicensePaths.DEFAULT_PRODUCT_ID;
                configuration.put(PRODUCT_ID, productId);
                LOGGER.info("Uses the default productID: " + productId);
            }

            // Runs after defaulting, so a missing ID becomes DEFAULT_PRODUCT_ID and is checked as
            // well.
            if (!ProductSupport.isSupported(productId)) {
                throw new ISULException(ExceptionCode.MISSING_REQUIRED_CONFIGURATION, "The product " + productId + " is not supported");
            }

            if (StringUtils.isNullOrEmpty(productName)) {
                productName = ProductDefaults.getProductName(productId);
            }

            if (StringUtils.isNullOrEmpty(getConfigValue(PRODUCT_VERSION))) {
                configuration.put(PRODUCT_VERSION, EMPTY);
            }

            if (StringUtils.isNullOrEmpty(getConfigValue(PRODUCT_BUILD_NUMBER))) {
                configuration.put(PRODUCT_BUILD_NUMBER, EMPTY);
            }

            if (StringUtils.isNullOrEmpty(getConfigValue(PRODUCT_BUILD_TYPE))) {
                configuration.put(PRODUCT_BUILD_TYPE, EMPTY);
            }

            if (StringUtils.isNullOrEmpty(getConfigValue(LOCALE))) {
                configuration.put(LOCALE, DEFAULT_LOCALE);
            }

            // Default paths go through LicensePaths.getProductName, which throws
            // IllegalStateException for IDs missing from its name table, even ones ProductSupport
            // accepts.
            if (StringUtils.isNullOrEmpty(getConfigValue(LICENSE_PATH_USER_BASED))) {
                configuration.put(LICENSE_PATH_USER_BASED, LicensePaths.getUserLicensePath(productId));
            }

            // An explicit path avoids LicensePaths.systemDataDirectory(), which throws
            // IllegalStateException on an OS it does not recognise.
            if (StringUtils.isNullOrEmpty(getConfigValue(LICENSE_PATH_NODE_LOCKED))) {
                configuration.put(LICENSE_PATH_NODE_LOCKED, LicensePaths.getNodeLockedLicensePath(productId));
            }

            // No setter exists for this key, so it always ends up as the empty string.
            if (StringUtils.isNullOrEmpty(getConfigValue(LICENSE_PATH))) {
                configuration.put(LICENSE_PATH, "");
            }

            // Parallel arrays: sectionKeys[i] pairs with sections[i], so keep both in the same
            // order.
            final String[] sectionKeys = new String[] {ACTIVATION_TOKEN_KEY, SESSION_TOKEN_KEY,
                    APPLICATION_DATA_TOKEN_KEY};
            final LicenseSection[] sections = new LicenseSection[] {LicenseSection.eActivationData,
                    LicenseSection.eSessionData, LicenseSection.eApplicationData};
            for (int i = 0; i < sectionKeys.length; i++) {
                // Presence decides, not content. A key set to null or empty still produces a token
                // entry.
                if (configuration.containsKey(sectionKeys[i])) {
                    sectionTokens.put(sections[i], getConfigValue(sectionKeys[i]));
                }
            }

            // Presence decides here too. An explicit "[]" yields no pins at all instead of the
            // product defaults.
            if(configuration.containsKey(PUBLIC_KEY_PINS)) {
                try {
                    publicKeyPins = new JSONArray(getConfigValue(PUBLIC_KEY_PINS));
                } catch (JSONException e) {
                    throw new ISULException(ExceptionCode.CONFIGURATION_SYNTAX_ERROR, "The Configuration[PublicKeyPins] format syntax error, it has to be a json array.");
                }
            } else {
                publicKeyPins = ProductSupport.getPublicKeyPins(getConfigValue(PRODUCT_ID));
            }

            // A random UUID is used when no ID was given.
            if(StringUtils.isNullOrEmpty(getConfigValue(CLIENT_REQUEST_ID))) {
                configuration.put(CLIENT_REQUEST_ID, UUID.randomUUID().toString());
            }

            // Must run after all web UI values are final. org.json's bean constructor reads
            // WebUIConfiguration through its public getters.
            configuration.put(LAUNCH_CONFIGURATION, new JSONObject(webUiConfiguration).toString());
            final ActivationCallback activationCallback = new ActivationCallback(productName, apiUrl, configuration, callbacks, sectionTokens, publicKeyPins);
            // Only non-null handlers replace the settings' own. silent is always applied and is
            // false unless set.
            if(listener != null) {
                activationCallback.getSettings().setListener(listener);
            }
            if(errorHandler != null) {
                activationCallback.getSettings().setErrorHandler(errorHandler);
            }
            activationCallback.getSettings().setSilent(silent);
            return activationCallback;
        }

        private String getConfigValue(final String key) {
            return configuration.get(key);
        }
    }
}
