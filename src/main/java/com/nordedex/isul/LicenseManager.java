package com.nordedex.isul;

import com.nordedex.isul.ISULException.ExceptionCode;
import com.nordedex.isul.impl.LicenseManagerImpl;
import com.nordedex.isul.impl.logging.Logger;
import com.nordedex.isul.impl.logging.LoggerFactory;
import com.nordedex.isul.callback.Callback;
import com.nordedex.isul.callback.PathAccessCallback;
import com.nordedex.isul.util.CallbackDispatcher;
import com.nordedex.isul.util.LicensePaths;
import com.nordedex.isul.util.OfflineWebUi;
import com.nordedex.isul.util.PinnedKeys;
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
 * Entry point for validating, activating and deactivating a product license. Instances are
 * obtained from builder(), whose build() fills in defaults for every unset setting.
 */
public interface LicenseManager {

    String PRODUCT_ID_KEY = "ProductID";
    String PRODUCT_VERSION_KEY = "ProductVersion";
    String PRODUCT_BUILD_NUMBER_KEY = "ProductBuildNumber";
    String PRODUCT_BUILD_TYPE_KEY = "ProductBuildType";
    String LOCALE_KEY = "Locale";
    String LICENSE_PATH_KEY = "LicensePath";
    String LICENSE_PATH_USER_BASED_KEY = "LicensePathUserBased";
    String LICENSE_PATH_NODE_LOCKED_KEY = "LicensePathNodeLocked";
    String ACTIVATION_TOKEN_KEY = "ActivationTokenKey";
    String SESSION_TOKEN_KEY = "SessionTokenKey";
    String APPLICATION_DATA_TOKEN_KEY = "ApplicationDataTokenKey";
    /**
     * Parsed in build(); text that is not a JSON array makes build() throw
     * CONFIGURATION_SYNTAX_ERROR.
     */
    String PUBLIC_KEY_PINS_KEY = "PublicKeyPins"; //JSON array
    String CLIENT_REQUEST_ID_KEY = "ClientRequestID";

    /**
     * Written by build() from the web UI settings and later URL-encoded into the c parameter of
     * the web UI launch URL.
     */
    String LAUNCH_CONFIGURATION_KEY = "LaunchConfiguration";

    String APP_LAUNCH_ACTION = "App Launch";
    String ACTIVATION_ACTION = "Activation";
    String ABOUT_DIALOG_ACTION = "About Dialog";
    String SETTINGS_DIALOG_ACTION = "Settings Dialog";
    String BACKGROUND_CHECK_ACTION = "Background Check";
    String RENEW_DIALOG_ACTION = "Renew Dialog";
    String CHANGE_ACTIVATION_ACTION = "Change Activation";
    String DEACTIVATION_ACTION = "Deactivation";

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
     * build() stores this for an unset version, build number, build type and general license path
     * so those keys are always present. getConfigOrDefault then returns it instead of its default,
     * and getLicensePaths skips it.
     */
    String EMPTY_VALUE = "";

    String STATUS_KEY = "Status";
    String SENDING_REQUEST_MESSAGE = "Sending request";
    String DEFAULT_LOCALE = "en-us";

    // License types
    String SN_ACTIVATION_TYPE = "SN_ACTIVATION";
    String LEGACY_SERVER_TYPE = "LEGACY_SERVER";
    String VIEWER_MODE_TYPE = "VIEWER_MODE";

    String OK_STATUS = "Ok";

    String EXTERNAL_BROWSER_TYPE = "EXTERNAL_BROWSER";


    /**
     * Validates the activation
     * @param reason The reason for the validation request. Used to categorize the activation
     * @param options The array of the activation options. The activation options override the default set of options and config provided in the builder.
     * @return The validation result
     */
    ISULActivation validate(String reason, Callback... options);


    /**
     * Activates the application.
     * @param reason the reason for the activation. Used to categorize the activation
     * @param options the array of activation options. The activation options override the default set of options and config provided in the builder.
     */
    void activate(String reason, Callback... options);

    /**
     * Activates the application via an SOS session
     * @param reason the reason for the activation. Used to categorize the activation
     * @param options the array of activation options. The activation options override the default set of options and config provided in the builder.
     */
    void activateViaSos(String reason, Callback... options);

    /**
     * @return The ISUL version in the format MAJOR.MINOR.PATCH
     */
    String getVersion();

    /**
     * @return current license state
     */
    LicenseState getLicense();

    /**
     * Saves the given values to the application data of the license file
     * @param settings the values to save
     * @return true if they were saved
     */
    boolean isEntitled(Map<String, String> settings);

    /**
     * Performs a background validation check
     * @param options Optional array of license options to override the default product settings
     * @return results of the validation
     */
    ISULActivation backgroundCheck(Callback... options);

    /**
     * Provides the current deactivation status of the user.
     * @param options Array of existing license options to override defaults.
     * @return the deactivation status of the user.
     */
    GetUserDeactivationStatusResult getDeactivationStatus(Callback... options);

    /**
     * Deletes license file.
     */
    void deactivate();

    /**
     * Deletes license files using the given deactivation option.
     * @param options The deactivation option.
     */
    void deactivate(PathAccessCallback options);

    static Builder builder() {
        return new Builder();
    }

    /**
     * Collects settings for one manager. build() writes its defaults back into this builder's own
     * fields, so they are still there if the builder is built again.
     */
    class Builder {

        private static final Logger LOG = LoggerFactory.getLogger(Builder.class.getName());

        private String onlineUiUrl;
        private String uiUrl;
        private String apiUrl;
        /**
         * Keyed by the *_KEY constants. LicenseConfiguration copies this map, so setter calls
         * after build() do not reach a manager that has already been built.
         */
        private Map<String, String> configuration = new HashMap<>();
        private List<Callback> licenseOptions = new ArrayList<>();
        private HostInfo infoProvider;
        private LicenseStorage licenseStore;
        private Map<LicenseSection, String> sectionTokens = new HashMap<>();
        private JSONArray publicKeyPins = new JSONArray();
        private WebUIConfiguration webUiConfiguration = new WebUIConfiguration();

        private boolean headless;

        private boolean showConsole;

        /**
         * Creates configuration Builder
         */
        private Builder() {
        }

        /**
         * The URL of the Onprem Licensing Web API
         * @param apiUrl eg. "https://licensing-api.example"
         * @return Configuration Builder
         */
        public Builder setApiUrl(String apiUrl) {
            // Kept here for the required check in build() and also copied into the web UI launch
            // configuration.
            this.apiUrl = apiUrl;
            webUiConfiguration.setApi(apiUrl);
            return this;
        }

        /**
         * The URL of the Onprem Licensing Web UI
         * @param onlineUiUrl eg. "https://licensing-ui.example"
         * @return Configuration Builder
         */
        public Builder setOnlineUiUrl(String onlineUiUrl) {
            this.onlineUiUrl = onlineUiUrl;
            webUiConfiguration.setUi(onlineUiUrl);
            return this;
        }

        /**
         * A null array leaves the previous options in place. Arrays.asList gives a fixed-size view
         * backed by the caller's array, so later writes to that array show through.
         */
        public Builder setLicenseOptions(Callback... options) {
            if (options == null) {
                return this;
            }
            this.licenseOptions = Arrays.asList(options);
            CallbackDispatcher.registerLogCallbacks(options);
            return this;
        }

        public Builder setDomain(String domain) {
            webUiConfiguration.setDomain(domain);
            return this;
        }

        /**
         * At build time this value becomes the eApplicationData section token.
         */
        public Builder setApplicationDataToken(String token) {
            configuration.put(APPLICATION_DATA_TOKEN_KEY, token);
            return this;
        }

        /**
         * The URL of the normal ISUL Web UI
         * @param uiUrl eg. "https://isul-ui.example"
         * @return Configuration Builder
         */
        public Builder setUiUrl(String uiUrl) {
            this.uiUrl = uiUrl;
            return this;
        }

        /**
         * The ID of the product, "gn-prime" by default
         * @param productId eg. "bx-prime"
         * @return Configuration Builder
         */
        public Builder setProductId(String productId) {
            configuration.put(PRODUCT_ID_KEY, productId);
            return this;
        }

        public Builder setProductVersion(String productVersion) {
            configuration.put(PRODUCT_VERSION_KEY, productVersion);
            return this;
        }

        public Builder setProductBuildNumber(String buildNumber) {
            configuration.put(PRODUCT_BUILD_NUMBER_KEY, buildNumber);
            return this;
        }

        public Builder setProductBuildType(String buildType) {
            configuration.put(PRODUCT_BUILD_TYPE_KEY, buildType);
            return this;
        }

        public Builder setLocale(String locale) {
            configuration.put(LOCALE_KEY, locale);
            return this;
        }

        public Builder setLicensePathUserBased(String licensePathUserBased) {
            configuration.put(LICENSE_PATH_USER_BASED_KEY, licensePathUserBased);
            return this;
        }

        public Builder setLicensePathNodeLocked(String licensePathNodeLocked) {
            configuration.put(LICENSE_PATH_NODE_LOCKED_KEY, licensePathNodeLocked);
            return this;
        }

        /**
         * Must be JSON array text. It is only checked in build(), and when given it replaces the
         * product's registered pins entirely.
         */
        public Builder setPublicKeyPins(String pins) {
            configuration.put(PUBLIC_KEY_PINS_KEY, pins);
            return this;
        }

        public Builder setInfoProvider(HostInfo infoProvider) {
            this.infoProvider = infoProvider;
            return this;
        }

        /**
         * Sets license store. Optional parameter.
         * By default it's used LicenseFileStore.
         *
         * @param licenseStore License store object.
         *
         * @return Configuration Builder
         */
        public Builder setLicenseStore(LicenseStorage licenseStore) {
            this.licenseStore = licenseStore;
            return this;
        }

        public Builder setOdt(String odt) {
            webUiConfiguration.setOdt(odt);
            return this;
        }

        public Builder setHelp(String help) {
            webUiConfiguration.setHelp(help);
            return this;
        }

        public Builder setGwa(String gwa) {
            webUiConfiguration.setGwa(gwa);
            return this;
        }

        public Builder setGwd(String gwd) {
            webUiConfiguration.setGwd(gwd);
            return this;
        }

        public Builder setLs(String ls) {
            webUiConfiguration.setLs(ls);
            return this;
        }

        /**
         * If left unset or empty, build() generates a random UUID, so each manager built that way
         * gets its own id.
         */
        public Builder setClientRequestId(String id) {
            configuration.put(CLIENT_REQUEST_ID_KEY, id);
            return this;
        }

        public Builder setHeadless(boolean headless) {
            this.headless = headless;
            return this;
        }

        public Builder setShowConsole(boolean showConsole) {
            this.showConsole = showConsole;
            return this;
        }

        /**
         * @return Instantiated LicenseManager from this builder
         */
        public LicenseManager build() {
            // The API URL and the online UI URL are the only settings with no default. An empty
            // string counts as missing.
            if (StringUtils.isEmpty(apiUrl)) {
                throw new ISULException(ExceptionCode.MISSING_REQUIRED_CONFIGURATION, "The apiUrl is required");
            }

            if (StringUtils.isEmpty(onlineUiUrl)) {
                throw new ISULException(ExceptionCode.MISSING_REQUIRED_CONFIGURATION, "The onlineUIUrl is required");
            }

            // The product id is resolved first because the UI URL, the license paths and the
            // default pins are all derived from it.
            String productID = getConfig(PRODUCT_ID_KEY);
            if (StringUtils.isEmpty(productID)) {
                productID = LicensePaths.DEFAULT_PRODUCT_ID;
                configuration.put(PRODUCT_ID_KEY, productID);
                LOG.info("Uses the default productID: " + productID);
            }

            // The default id must also pass this check, so an unregistered product fails here even
            // when no id was set.
            if (!PinnedKeys.isSupportedProduct(productID)) {
                throw new ISULException(ExceptionCode.MISSING_REQUIRED_CONFIGURATION, "The product " + productID + " is not supported");
            }

            if (StringUtils.isEmpty(uiUrl)) {
                uiUrl = OfflineWebUi.extractOfflineWebUi(productID);
            }

            // Filled with empty strings so that getAppInfo and the X-ISUL-Product header never see
            // a missing key.
            if (StringUtils.isEmpty(getConfig(PRODUCT_VERSION_KEY))) {
                configuration.put(PRODUCT_VERSION_KEY, EMPTY_VALUE);
            }

            if (StringUtils.isEmpty(getConfig(PRODUCT_BUILD_NUMBER_KEY))) {
                configuration.put(PRODUCT_BUILD_NUMBER_KEY, EMPTY_VALUE);
            }

            if (StringUtils.isEmpty(getConfig(PRODUCT_BUILD_TYPE_KEY))) {
                configuration.put(PRODUCT_BUILD_TYPE_KEY, EMPTY_VALUE);
            }

            if (StringUtils.isEmpty(getConfig(LOCALE_KEY))) {
                configuration.put(LOCALE_KEY, DEFAULT_LOCALE);
            }

            // Per-product default file paths. The general LICENSE_PATH_KEY has no default, and its
            // empty value is skipped when license paths are listed.
            if (StringUtils.isEmpty(getConfig(LICENSE_PATH_USER_BASED_KEY))) {
                configuration.put(LicenseManager.LICENSE_PATH_USER_BASED_KEY, LicensePaths.getUserLicensePath(productID));
            }

            if (StringUtils.isEmpty(getConfig(LICENSE_PATH_NODE_LOCKED_KEY))) {
                configuration.put(LicenseManager.LICENSE_PATH_NODE_LOCKED_KEY, LicensePaths.getNodeLockedLicensePath(productID));
            }

            if (StringUtils.isEmpty(getConfig(LICENSE_PATH_KEY))) {
                configuration.put(LicenseManager.LICENSE_PATH_KEY, EMPTY_VALUE);
            }

            // These two arrays are parallel: index i pairs a key with its section, so keep their
            // order and length in step. A key that is present with a null value still maps its
            // section to null.
            String[] sectionTokenKeys = {ACTIVATION_TOKEN_KEY, SESSION_TOKEN_KEY, APPLICATION_DATA_TOKEN_KEY};
            LicenseSection[] sectionTokenKeysMapping = {LicenseSection.eActivationData, LicenseSection.eSessionData, LicenseSection.eApplicationData};
            for(int i = 0; i < sectionTokenKeys.length; ++i) {
                if (configuration.containsKey(sectionTokenKeys[i])) {
                    sectionTokens.put(sectionTokenKeysMapping[i], getConfig(sectionTokenKeys[i]));
                }
            }

            // Explicit pins take the place of the registry pins; the two sets are not merged.
            if (configuration.containsKey(PUBLIC_KEY_PINS_KEY)) {
                try {
                    publicKeyPins = new JSONArray(getConfig(PUBLIC_KEY_PINS_KEY));
                } catch (JSONException ex) {
                    throw new ISULException(ExceptionCode.CONFIGURATION_SYNTAX_ERROR, "The Configuration[" + PUBLIC_KEY_PINS_KEY + "] format syntax error, it has to be a json array.");
                }
            } else {
                publicKeyPins = PinnedKeys.loadPinnedKeys(getConfig(PRODUCT_ID_KEY));
            }

            if (StringUtils.isEmpty(getConfig(CLIENT_REQUEST_ID_KEY))) {
                configuration.put(CLIENT_REQUEST_ID_KEY, UUID.randomUUID().toString());
            }

            // Serialized once, after every setter, through the web UI configuration's bean
            // getters. Later calls to setDomain, setOdt and the like do not change a manager that
            // has already been built.
            configuration.put(LAUNCH_CONFIGURATION_KEY, new JSONObject(webUiConfiguration).toString());

            LicenseManagerImpl impl = new LicenseManagerImpl(uiUrl, apiUrl, configuration, licenseOptions, sectionTokens, publicKeyPins);

            // Applied after construction. The LicenseConfiguration constructor has already built
            // the X-ISUL-Product header from its default provider's OS name, so a custom
            // provider does not change that header.
            if (infoProvider != null) {
                impl.getConfiguration().setInfoProvider(infoProvider);
            }

            // When no store is given, LicenseConfiguration creates a LicenseFileStore the first
            // time one is needed.
            if (licenseStore != null) {
                impl.getConfiguration().assignLicenseStore(licenseStore);
            }

            impl.getConfiguration().setHeadless(headless);
            impl.getConfiguration().setShowConsole(showConsole);

            return impl;
        }

        /**
         * Returns null for a key that was never set.
         */
        private String getConfig(String key) {
            return configuration.get(key);
        }

    }

}
