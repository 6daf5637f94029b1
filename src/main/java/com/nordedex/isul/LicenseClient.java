package com.nordedex.isul;

import com.nordedex.isul.ISULException.ExceptionCode;
import com.nordedex.isul.callback.Callback;
import com.nordedex.isul.callback.PathAccessCallback;
import com.nordedex.isul.impl.LicenseManagerImpl;
import com.nordedex.isul.impl.logging.Logger;
import com.nordedex.isul.impl.logging.LoggerFactory;
import com.nordedex.isul.util.CallbackDispatcher;
import com.nordedex.isul.util.OfflineWebUi;
import com.nordedex.isul.util.PinnedKeys;
import com.nordedex.isul.util.ProductPaths;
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
 * The client that a desktop application uses to manage the product license.
 */
public interface LicenseClient {
    /**
     * The property key for product id
     */
    String PRODUCT_ID = "ProductID";
    /**
     * The property key for the product version
     */
    String PRODUCT_VERSION = "ProductVersion";
    /**
     * the property key for product build number
     */
    String PRODUCT_BUILD_NUMBER = "ProductBuildNumber";
    /**
     * the property key for product build type
     */
    String PRODUCT_BUILD_TYPE = "ProductBuildType";
    /**
     * the property key for current locale
     */
    String LOCALE = "Locale";
    /**
     * the property key for license path
     */
    String LICENSE_PATH = "LicensePath";
    /**
     * the property key for user based license path
     */
    String LICENSE_PATH_USER_BASED = "LicensePathUserBased";
    /**
     * the property key for node locked license path
     */
    String LICENSE_PATH_NODE_LOCKED = "LicensePathNodeLocked";
    /**
     * the property key for activation token key
     */
    String ACTIVATION_TOKEN_KEY = "ActivationTokenKey";
    /**
     * the property key for session token key
     */
    String SESSION_TOKEN_KEY = "SessionTokenKey";
    /**
     * the property key for application data token key
     */
    String APPLICATION_DATA_TOKEN_KEY = "ApplicationDataTokenKey";
    /**
     * the property key for the public keys that the jwt tokens are checked against
     */
    String PUBLIC_KEY_PINS = "PublicKeyPins";
    /**
     * the property key for the client request id.
     */
    String CLIENT_REQUEST_ID = "ClientRequestID";
    /**
     * the property key for the json configuration of WebUI
     */
    String LAUNCH_CONFIGURATION = "LaunchConfiguration";

    /**
     * The App Launch action
     */
    String APP_LAUNCH = "App Launch";
    /**
     * The Activation action
     */
    String ACTIVATION = "Activation";
    /**
     * The About Dialog action
     */
    String ABOUT_DIALOG = "About Dialog";
    /**
     * The Settings Dialog action
     */
    String SETTINGS_DIALOG = "Settings Dialog";
    /**
     * The Background Check action
     */
    String BACKGROUND_CHECK = "Background Check";
    /**
     * The Renew Dialog action
     */
    String RENEW_DIALOG = "Renew Dialog";
    /**
     * The Change Activation action
     */
    String CHANGE_ACTIVATION = "Change Activation";
    /**
     * The Deactivation action
     */
    String DEACTIVATION = "Deactivation";

    /**
     * The key for application data
     */
    String APPLICATION_DATA = "applicationData";
    /**
     * The key for the configuration data
     */
    String CONFIGURATION_DATA = "configurationData";

    /**
     * The JSON key for the product title/name
     */
    String TITLE = "title";
    /**
     * The JSON key for the type
     */
    String TYPE = "type";

    /**
     * The JSON key for the licensee
     */
    String LICENSEE = "licensee";
    /**
     * The license configuration name
     */
    String NAME = "name";
    /**
     * The license configuration title/name of the licensee
     */
    String LICENSEE_NAME = "licenseeName";
    /**
     * The license configuration plan
     */
    String PLAN = "plan";
    /**
     * The license configuration expirationDate
     */
    String EXPIRATION_DATE = "expirationDate";
    /**
     * The license configuration machineID
     */
    String MACHINE_ID = "machineID";
    /**
     * The license configuration activationID
     */
    String ACTIVATION_ID = "activationID";
    /**
     * The license configuration entitlementID
     */
    String ENTITLEMENT_ID = "entitlementID";
    /**
     * The key of the user object
     */
    String USER = "user";
    /**
     * The key of the user's email
     */
    String EMAIL = "email";
    /**
     * The JSON key for the activation token
     */
    String ACTIVATION_TOKEN = "activationToken";
    /**
     * The JSON key for the session token
     */
    String SESSION_TOKEN = "sessionToken";
    /**
     * The JSON key for activation type, such as: USER_BASED/ NODE_LOCKED.
     */
    String ACTIVATION_TYPE = "activationType";
    /**
     * The JSON value of activation type for the user based
     */
    String USER_BASED = "USER_BASED";
    /**
     * The JSON value of activation type for the node locked
     */
    String NODE_LOCKED = "NODE_LOCKED";
    /**
     * The default empty value
     */
    String EMPTY = "";
    /**
     * The default status msg key
     */
    String STATUS = "Status";
    /**
     * The default status value
     */
    String SENDING_REQUEST = "Sending request";
    /**
     * The default locale
     */
    String DEFAULT_LOCALE = "en-us";
    String SN_ACTIVATION_TYPE = "SN_ACTIVATION";
    String LEGACY_SERVER_TYPE = "LEGACY_SERVER";
    String VIEWER_MODE_TYPE = "VIEWER_MODE";
    String OK_STATUS = "Ok";
    String EXTERNAL_BROWSER_TYPE = "EXTERNAL_BROWSER";

    /**
     * Validate the current license of the given product.
     *
     * @param reason the reason for the validation
     * @param callbacks callback handlers
     * @return the validation status
     */
    ISULActivation validate(String reason, Callback... callbacks);

    /**
     * Activate the license of the given product in the activation web view.
     *
     * @param reason the reason for the activation
     * @param callbacks callback handlers, a ValidationCallback receives the validation result
     */
    void activate(String reason, Callback... callbacks);

    /**
     * Activate the license of the given product in the system browser.
     *
     * @param reason the reason for the activation
     * @param callbacks callback handlers, a SignInCallback replaces the default sign-in dialog
     */
    void activateViaSos(String reason, Callback... callbacks);

    /**
     * Get the library version
     *
     * @return the version
     */
    String getVersion();

    /**
     * Get the current license state.
     *
     * @return the latest LicenseState
     */
    LicenseState getLicense();

    /**
     * Save the given values to the application data of the license file.
     *
     * @param settings the values to save
     * @return whether they were saved
     */
    boolean isEntitled(Map<String, String> settings);

    /**
     * Validate the current license against the server.
     *
     * @param callbacks callback handlers
     * @return the validation status
     */
    ISULActivation backgroundCheck(Callback... callbacks);

    /**
     * Get the deactivation status of the user.
     *
     * @param callbacks callback handlers
     * @return the deactivation status
     */
    GetUserDeactivationStatusResult getDeactivationStatus(Callback... callbacks);

    /**
     * Delete the license files.
     */
    void deactivate();

    /**
     * Delete the license files, path errors go to the given PathAccessCallback
     *
     * @param callback the PathAccessCallback to ask
     */
    void deactivate(PathAccessCallback callback);

    /**
     * The Builder constructor is private, so this is the only way to get a Builder.
     */
    static Builder newBuilder() {
        return new Builder();
    }

    /**
     * The builder to build a LicenseClient instance.
     * <p>
     * The api url and the online WebUI url are required.
     * <code>
     * LicenseClient client = LicenseClient.newBuilder()
     * .withApiUrl(...)
     * .withOnlineUiUrl(...)
     * .withProductId(...)
     * .build();
     * </code>
     */
    class Builder {
        /**
         * The properties map is keyed by the LicenseClient property constants. build fills in
         * defaults here and hands the same map to LicenseManagerImpl.
         */
        private static final Logger LOG = LoggerFactory.getLogger(Builder.class.getName());
        private Map<String, String> properties = new HashMap<>();
        private String apiUrl;
        private String uiUrl;
        private List<Callback> callbacks = new ArrayList<>();
        private HostInfo nodeInfo;
        private LicenseStorage storage;
        /**
         * build fills this from the token key properties, and only for keys that were set.
         */
        private Map<LicenseSection, String> tokens = new HashMap<>();
        /**
         * build replaces this with the given pins or with the product's pinned keys.
         */
        private JSONArray publicKeyPins = new JSONArray();
        /**
         * Collects the WebUI settings. build serializes them into the LAUNCH_CONFIGURATION
         * property.
         */
        private WebUIConfiguration web = new WebUIConfiguration();
        private String onlineUrl;
        private boolean isOffline;

        private Builder() {
        }

        /**
         * Use this method to specify the API end-point to use when communicating with the server.
         *
         * @param apiUrl the API endpoint
         * @return the Builder
         */
        public Builder withApiUrl(String apiUrl) {
            // The URL is kept for the blank check and LicenseManagerImpl, and is also copied into the
            // WebUI configuration.
            this.apiUrl = apiUrl;
            this.web.setApi(apiUrl);
            return this;
        }

        /**
         * The online WebUI url
         *
         * @param onlineUrl the online WebUI url
         * @return the Builder
         */
        public Builder withOnlineUiUrl(String onlineUrl) {
            this.onlineUrl = onlineUrl;
            this.web.setUi(onlineUrl);
            return this;
        }

        /**
         * Specify used callbacks, the log callbacks among them are registered for logging.
         *
         * @param callbacks the callbacks used during the license validation and activation
         * @return the Builder
         */
        public Builder withCallbacks(Callback... callbacks) {
            // A null array leaves the earlier callbacks and log targets as they were.
            if (callbacks == null) {
                return this;
            }
            // This replaces any earlier callbacks rather than adding to them. The Arrays.asList
            // view is backed by the caller's array, so later writes to that array show through.
            this.callbacks = Arrays.asList(callbacks);
            // Log callbacks become the global log targets right away, before build. If none are
            // given, the previous targets stay.
            CallbackDispatcher.registerLogCallbacks(callbacks);
            return this;
        }

        /**
         * The domain of the WebUI configuration
         *
         * @param domain the domain name
         * @return the Builder
         */
        public Builder withDomain(String domain) {
            this.web.setDomain(domain);
            return this;
        }

        /**
         * The application data token key.
         *
         * @param token the application data token key
         * @return the Builder
         */
        public Builder withApplicationDataTokenKey(String token) {
            // In build only the key's presence counts, so even a null value creates an application
            // data token entry.
            this.properties.put(LicenseClient.APPLICATION_DATA_TOKEN_KEY, token);
            return this;
        }

        /**
         * Specify the Product name. If it's not set, the url of the extracted offline WebUI of the product
         * is used instead.
         *
         * @param productName the name of the product
         * @return the Builder
         */
        public Builder withProductName(String productName) {
            // If the name is blank, build extracts the offline WebUI and uses its file URL as the
            // name.
            this.uiUrl = productName;
            return this;
        }

        /**
         * The ID of the product. If it's not set, the default productID is used.
         *
         * @param productID the id of the product
         * @return the Builder
         */
        public Builder withProductId(String productID) {
            // If the id is blank, build uses the default product id. Any other id must be
            // supported by PinnedKeys, or build throws.
            this.properties.put(LicenseClient.PRODUCT_ID, productID);
            return this;
        }

        /**
         * The text version of the current product version.
         *
         * @param productVersion the product version
         * @return the Builder
         */
        public Builder withProductVersion(String productVersion) {
            this.properties.put(LicenseClient.PRODUCT_VERSION, productVersion);
            return this;
        }

        /**
         * The text version of the current product build number.
         *
         * @param productBuildNumber the product build number
         * @return the Builder
         */
        public Builder withProductBuildNumber(String productBuildNumber) {
            this.properties.put(LicenseClient.PRODUCT_BUILD_NUMBER, productBuildNumber);
            return this;
        }

        /**
         * The text representation of the product build type.
         *
         * @param productBuildType the text representation of the product build type
         * @return the Builder
         */
        public Builder withProductBuildType(String productBuildType) {
            this.properties.put(LicenseClient.PRODUCT_BUILD_TYPE, productBuildType);
            return this;
        }

        /**
         * The locale that is being used for a given user. If this is not provided en-us is assumed.
         *
         * @param locale The locale that is being used for a given user.
         * @return the Builder
         */
        public Builder withLocale(String locale) {
            // If the locale is blank, build uses DEFAULT_LOCALE.
            this.properties.put(LicenseClient.LOCALE, locale);
            return this;
        }

        /**
         * The path of the user based license file. If it's not set, a default path of the product is used.
         *
         * @param licensePathUserBased the path of the user based license file
         * @return the Builder
         */
        public Builder withLicensePathUserBased(String licensePathUserBased) {
            this.properties.put(LicenseClient.LICENSE_PATH_USER_BASED, licensePathUserBased);
            return this;
        }

        /**
         * The path of the node locked license file. If it's not set, a default path of the product is used.
         *
         * @param licensePathNodeLocked the path of the node locked license file
         * @return the Builder
         */
        public Builder withLicensePathNodeLocked(String licensePathNodeLocked) {
            this.properties.put(LicenseClient.LICENSE_PATH_NODE_LOCKED, licensePathNodeLocked);
            return this;
        }

        /**
         * The public keys that the jwt tokens are checked against, as a json array string.
         * If it's not set, the pinned keys of the product are loaded.
         *
         * @param pks the public keys
         * @return the Builder
         */
        public Builder withPublicKeyPins(String pks) {
            // Setting this key, even to null, stops the product's pinned keys from loading. The
            // value must parse as a JSON array.
            this.properties.put(LicenseClient.PUBLIC_KEY_PINS, pks);
            return this;
        }

        /**
         * The provider of the host information.
         *
         * @param infoProvider the host information provider
         * @return the Builder
         */
        public Builder withEventListener(HostInfo infoProvider) {
            // Applied to the LicenseManagerImpl configuration after construction, and only when non-null.
            this.nodeInfo = infoProvider;
            return this;
        }

        /**
         * The storage used to read and write the license data.
         *
         * @param fileStorage the storage of the license data
         * @return the Builder
         */
        public Builder withFileStorage(LicenseStorage fileStorage) {
            // Replaces the default store only when non-null.
            this.storage = fileStorage;
            return this;
        }

        /**
         * The odt value of the WebUI configuration.
         *
         * @param odt the odt value
         * @return the Builder
         */
        public Builder withOdt(String odt) {
            this.web.setOdt(odt);
            return this;
        }

        /**
         * The help value of the WebUI configuration.
         *
         * @param help the help value
         * @return the Builder
         */
        public Builder withHelp(String help) {
            this.web.setHelp(help);
            return this;
        }

        /**
         * The gwa value of the WebUI configuration.
         *
         * @param gwa the gwa value
         * @return the Builder
         */
        public Builder withGwa(String gwa) {
            this.web.setGwa(gwa);
            return this;
        }

        /**
         * The gwd value of the WebUI configuration.
         *
         * @param gwd the gwd value
         * @return the Builder
         */
        public Builder withGwd(String gwd) {
            this.web.setGwd(gwd);
            return this;
        }

        /**
         * The ls value of the WebUI configuration.
         *
         * @param ls the ls value
         * @return the Builder
         */
        public Builder withLs(String ls) {
            this.web.setLs(ls);
            return this;
        }

        /**
         * The ID for the communications with the Server. If it's not set, a random UUID is used.
         *
         * @param clientRequestID the ID for all communications with the Server
         * @return the Builder
         */
        public Builder withClientRequestId(String clientRequestID) {
            // If blank, build generates a random UUID.
            this.properties.put(LicenseClient.CLIENT_REQUEST_ID, clientRequestID);
            return this;
        }

        /**
         * Use to run in offline mode
         *
         * @param offline whether to run in offline mode
         * @return the Builder
         */
        public Builder withOfflineMode(boolean offline) {
            // Always applied in build; defaults to false.
            this.isOffline = offline;
            return this;
        }

        /**
         * Builds the License Client Instance.
         * The api url and the online WebUI url must not be blank, otherwise an exception is thrown.
         * A blank productId falls back to the default productID, an unsupported one throws an exception.
         * Missing settings get their default values for the productID.
         *
         * @return the LicenseClient instance
         */
        public LicenseClient build() {
            // The URL checks run before any defaults are written. build then mutates this Builder,
            // so a second build reuses the first build's defaults, such as the same random client
            // request id and the same extracted WebUI.
            if (StringUtils.isBlank(apiUrl)) {
                throw new ISULException(ExceptionCode.MISSING_REQUIRED_CONFIGURATION,
                        "The apiUrl is required");
            }
            if (StringUtils.isBlank(onlineUrl)) {
                throw new ISULException(ExceptionCode.MISSING_REQUIRED_CONFIGURATION,
                        "The onlineUIUrl is required");
            }
            // The default id is written back so that the pinned key lookup below reads the same
            // id.
            String productID = getSetting(PRODUCT_ID);
            if (StringUtils.isBlank(productID)) {
                productID = ProductPaths.DEFAULT_PRODUCT_ID;
                this.properties.put(PRODUCT_ID, productID);
                LOG.trace("Uses the default productID: " + productID);
            }
            // An unsupported id is reported with the MISSING_REQUIRED_CONFIGURATION code.
            if (!PinnedKeys.isSupportedProduct(productID)) {
                throw new ISULException(ExceptionCode.MISSING_REQUIRED_CONFIGURATION,
                        "The product " + productID + " is not supported");
            }
            // Each extraction creates a new temp directory. A failure throws IllegalStateException
            // out of build.
            if (StringUtils.isBlank(this.uiUrl)) {
                this.uiUrl = OfflineWebUi.extractOfflineWebUi(productID);
            }
            // Blank version, build number and build type become empty strings, so these keys are
            // always present.
            if (StringUtils.isBlank(getSetting(PRODUCT_VERSION))) {
                this.properties.put(PRODUCT_VERSION, EMPTY);
            }
            if (StringUtils.isBlank(getSetting(PRODUCT_BUILD_NUMBER))) {
                this.properties.put(PRODUCT_BUILD_NUMBER, EMPTY);
            }
            if (StringUtils.isBlank(getSetting(PRODUCT_BUILD_TYPE))) {
                this.properties.put(PRODUCT_BUILD_TYPE, EMPTY);
            }
            if (StringUtils.isBlank(getSetting(LOCALE))) {
                this.properties.put(LOCALE, DEFAULT_LOCALE);
            }
            // The default paths depend on the product and the OS. The shared directory lookup
            // throws on anything other than Windows, macOS or Linux, so build fails there unless a
            // node locked path is given.
            if (StringUtils.isBlank(getSetting(LICENSE_PATH_USER_BASED))) {
                this.properties.put(LICENSE_PATH_USER_BASED,
                        ProductPaths.getLicensePathUserBased(productID));
            }
            if (StringUtils.isBlank(getSetting(LICENSE_PATH_NODE_LOCKED))) {
                this.properties.put(LICENSE_PATH_NODE_LOCKED,
                        ProductPaths.getLicensePathNodeLocked(productID));
            }
            // LICENSE_PATH defaults to empty whenever blank.
            if (StringUtils.isBlank(getSetting(LICENSE_PATH))) {
                this.properties.put(LICENSE_PATH, EMPTY);
            }
            // tokenKeys and sections are parallel arrays, so index i pairs them. For example,
            // ACTIVATION_TOKEN_KEY goes with eActivationData. Keep the two orders in step.
            String[] tokenKeys = {ACTIVATION_TOKEN_KEY, SESSION_TOKEN_KEY, APPLICATION_DATA_TOKEN_KEY};
            LicenseSection[] sections = {LicenseSection.eActivationData, LicenseSection.eSessionData, LicenseSection.eApplicationData};
            for (int i = 0; i < tokenKeys.length; i++) {
                // This uses containsKey rather than a blank check, so a key set to null or empty
                // still adds an entry.
                if (this.properties.containsKey(tokenKeys[i])) {
                    this.tokens.put(sections[i], getSetting(tokenKeys[i]));
                }
            }
            // Explicit pins replace the product's pin resource entirely. Their format is checked
            // here, not in the setter.
            if (this.properties.containsKey(PUBLIC_KEY_PINS)) {
                try {
                    this.publicKeyPins = new JSONArray(getSetting(PUBLIC_KEY_PINS));
                } catch (JSONException e) {
                    throw new ISULException(ExceptionCode.CONFIGURATION_SYNTAX_ERROR,
                            "The Configuration[PublicKeyPins] format syntax error, it has to be a json array.");
                }
            } else {
                // Throws ISULException if the resource is missing or its hash does not match.
                this.publicKeyPins = PinnedKeys.loadPinnedKeys(getSetting(PRODUCT_ID));
            }
            if (StringUtils.isBlank(getSetting(CLIENT_REQUEST_ID))) {
                this.properties.put(CLIENT_REQUEST_ID, UUID.randomUUID().toString());
            }
            // The bean is serialized through its getters at this point. Setter calls made on the
            // Builder after build are not included.
            this.properties.put(LAUNCH_CONFIGURATION, new JSONObject(web).toString());
            LicenseManagerImpl client = new LicenseManagerImpl(
                    uiUrl, apiUrl, properties, callbacks, tokens, publicKeyPins);
            if (this.nodeInfo != null) {
                client.getConfiguration().setInfoProvider(this.nodeInfo);
            }
            if (this.storage != null) {
                client.getConfiguration().assignLicenseStore(this.storage);
            }
            client.getConfiguration().setHeadless(isOffline);
            return client;
        }

        /**
         * Returns null for a key that was never set.
         */
        private String getSetting(String name) {
            return this.properties.get(name);
        }
    }
}
