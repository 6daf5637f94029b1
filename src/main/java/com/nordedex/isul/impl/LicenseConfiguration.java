/*
 * Holds the settings a license manager works from: a copy of the builder's configuration map with
 * the library version added, the default license options, per-section tokens, public key pins, and
 * a GraphQL client created once in the constructor with headers taken from that map. The host info
 * provider and license store can be swapped after construction, and the store is created lazily as
 * a file store on first use. Callers read from it to build SystemInfo and AppInfo, pick license
 * file paths and build the web UI launch query, while mergeOptions combines call-time callbacks
 * with the defaults.
 */
package com.nordedex.isul.impl;

import com.nordedex.isul.AppInfo;
import com.nordedex.isul.HostInfo;
import com.nordedex.isul.ISULActivation;
import com.nordedex.isul.ISULException;
import com.nordedex.isul.ISULException.ExceptionCode;
import com.nordedex.isul.LicenseManager;
import com.nordedex.isul.LicenseSection;
import com.nordedex.isul.SystemInfo;
import com.nordedex.isul.util.CallbackDispatcher;
import com.nordedex.isul.util.StringUtils;
import com.nordedex.isul.callback.Callback;
import com.nordedex.isul.impl.gql.GraphQLConnectionManager;
import com.nordedex.isul.impl.gql.IsulGateway;
import com.nordedex.isul.impl.logging.Logger;
import com.nordedex.isul.impl.logging.LoggerFactory;
import com.nordedex.isul.impl.web.JavascriptBridge;
import com.nordedex.isul.impl.web.WebActivationUi;
import com.nordedex.isul.LicenseStorage;
import com.nordedex.isul.SemanticVersion;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.NonNull;

import org.json.JSONArray;

import static com.nordedex.isul.LicenseManager.CLIENT_REQUEST_ID_KEY;
import static com.nordedex.isul.LicenseManager.DEFAULT_LOCALE;
import static com.nordedex.isul.LicenseManager.EMPTY_VALUE;
import static com.nordedex.isul.LicenseManager.LAUNCH_CONFIGURATION_KEY;
import static com.nordedex.isul.LicenseManager.LICENSE_PATH_KEY;
import static com.nordedex.isul.LicenseManager.LICENSE_PATH_NODE_LOCKED_KEY;
import static com.nordedex.isul.LicenseManager.LICENSE_PATH_USER_BASED_KEY;
import static com.nordedex.isul.LicenseManager.LOCALE_KEY;
import static com.nordedex.isul.LicenseManager.NODE_LOCKED_TYPE;
import static com.nordedex.isul.LicenseManager.PRODUCT_BUILD_NUMBER_KEY;
import static com.nordedex.isul.LicenseManager.PRODUCT_BUILD_TYPE_KEY;
import static com.nordedex.isul.LicenseManager.PRODUCT_ID_KEY;
import static com.nordedex.isul.LicenseManager.PRODUCT_VERSION_KEY;
import static com.nordedex.isul.LicenseManager.USER_BASED_TYPE;

public class LicenseConfiguration {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseConfiguration.class.getName());

    /**
     * Rendered by formatVersion as MAJOR.MINOR.PATCH with a +BUILD suffix when the build part is
     * non-zero; the result is stored under isul_version and sent in the X-ISUL-Lib header.
     */
    private final static SemanticVersion LIBRARY_VERSION = new SemanticVersion(1, 0, 1, 1);

    private final String uiUrl;

    private final GraphQLConnectionManager graphQlClient;

    private final Map<String, String> configuration;

    private final List<Callback> licenseOptions;

    /**
     * The builder fills this only for token keys present in its configuration, so getSectionToken
     * returns null for a section with no token.
     */
    private final Map<LicenseSection, String> sectionTokens;

    private final JSONArray publicKeyPins;


    /**
     * Replaceable through setInfoProvider; getSystemInfo and getAppInfo read whichever provider is
     * current at call time.
     */
    private HostInfo infoProvider;
    /**
     * Null until a store is assigned or until getLicenseStore first creates the default file
     * store.
     */
    private LicenseStorage licenseStore;
    private final Object lock = new Object();
    /**
     * Both flags default to false and are set by the builder after construction.
     */
    private boolean headless;
    private boolean showConsole;

    public LicenseConfiguration(final String uiUrl, final String apiUrl, final Map<String, String> configuration,
                                final List<Callback> licenseOptions, final Map<LicenseSection, String> sectionTokens, final JSONArray publicKeyPins) {
        this.licenseOptions = licenseOptions;
        // Created before the headers below, which take the OS name from it. Replacing the
        // provider later does not change those headers.
        this.infoProvider = new HostInfoProvider();

        String libraryVersion = getLibraryVersion();

        // Copying means later changes to the caller's map do not reach this configuration, and
        // isul_version can be added without touching the caller's map.
        this.configuration = new HashMap<>(configuration);
        this.configuration.put("isul_version", libraryVersion);
        this.uiUrl = uiUrl;
        // Unlike the configuration map, the tokens and pins are kept by reference rather than
        // copied.
        this.sectionTokens = sectionTokens;
        this.publicKeyPins = publicKeyPins;

        // The client gets this configuration object; its headers are fixed here, so later changes
        // to the map or the provider do not alter them.
        this.graphQlClient = new GraphQLConnectionManager(apiUrl, this);
        this.graphQlClient
                .addHeader("X-Api-Key", "API-KEY-FOR-BACKOFFICE-AUTHENTICATION")
                .addHeader("X-ISUL-Lib", "isul-lib/" + libraryVersion)
                .addHeader("X-ISUL-Locale", this.configuration.get(LOCALE_KEY))
                .addHeader("X-ISUL-Product", this.configuration.get(PRODUCT_ID_KEY) + "/" +
                        infoProvider.getOsName() + "/" +
                        this.configuration.get(PRODUCT_VERSION_KEY));
    }

    /**
     * After this call, getSystemInfo, getAppInfo and getInfoProvider use the new provider.
     */
    public void setInfoProvider(HostInfo infoProvider) {
        this.infoProvider = infoProvider;
    }

    public void setLicenseStore(LicenseStorage licenseStore) {
        this.licenseStore = licenseStore;
    }

    /**
     * Same effect as setLicenseStore; the builder calls this one.
     */
    public void assignLicenseStore(LicenseStorage licenseStore) {
        this.licenseStore = licenseStore;
    }

    public JavascriptBridge createJavascriptBridge(WebActivationUi webUi, LicenseManagerImpl manager, Callback[] options) {
        return new JavascriptBridge(webUi, this, manager, options);
    }

    public List<Callback> getLicenseOptions() {
        return licenseOptions;
    }

    public HostInfo getInfoProvider() {
        return infoProvider;
    }

    public IsulGateway getGraphQlClient() {
        return graphQlClient;
    }

    /**
     * Synchronized so that concurrent first calls create only one LicenseFileStore and every
     * caller gets the same instance.
     */
    public synchronized LicenseStorage getLicenseStore() {
        if (licenseStore == null) {
            licenseStore = new LicenseFileStore();
        }
        return licenseStore;
    }

    public String getUiUrl() {
        return uiUrl;
    }

    public String getLibraryVersion() {
        return formatVersion(LIBRARY_VERSION);
    }

    /**
     * For example, major 1, minor 2, patch 3 and build 0 give "1.2.3"; with build 4 the result is
     * "1.2.3+4".
     */
    private static String formatVersion(SemanticVersion version) {
        String vc = version.getMajor() + "." + version.getMinor() + "." + version.getPatch();
        if (version.getBuild() != 0) {
            vc += "+" + version.getBuild();
        }
        return vc;
    }

    /**
     * Builds a new snapshot from the current provider on each call; getArchInfo must return at
     * least two elements, and its second entry is passed before its first.
     */
    public SystemInfo getSystemInfo() {
        return new SystemInfo(
                Arrays.asList(infoProvider.getIpAddresses()),
                Arrays.asList(infoProvider.getMacAddresses()),
                infoProvider.getNodeFingerprint(), infoProvider.getExtraInfo(), infoProvider.getOsName(), infoProvider.getOsVersion(),
                infoProvider.getArchInfo()[1], infoProvider.getArchInfo()[0], infoProvider.getComputerName(), infoProvider.getUserName(),
                infoProvider.getExtraData(), infoProvider.getHardwareId()
        );
    }

    /**
     * The product version, build number and build type may be empty strings, which the builder
     * stores when they are unset; the locale falls back to DEFAULT_LOCALE only when its key is
     * absent.
     */
    public AppInfo getAppInfo() {
        return new AppInfo(
                configuration.get(PRODUCT_ID_KEY),
                configuration.get(PRODUCT_BUILD_NUMBER_KEY),
                configuration.get(PRODUCT_VERSION_KEY),
                configuration.get(PRODUCT_BUILD_TYPE_KEY),
                getConfigOrDefault(LOCALE_KEY, DEFAULT_LOCALE),
                infoProvider.getArchInfo()[1], infoProvider.getArchInfo()[0]
        );
    }

    public String getClientRequestId() {
        return configuration.get(CLIENT_REQUEST_ID_KEY);
    }

    public String getSectionToken(LicenseSection section) {
        return sectionTokens.get(section);
    }

    public JSONArray getPublicKeyPins() {
        return publicKeyPins;
    }

    public String getLicensePath(@NonNull ISULActivation license) {
        if (license.getActivationData() != null && !license.getActivationData().isEmpty()) {
            if (USER_BASED_TYPE.equals(license.getActivationData().getType()) && configuration.containsKey(LICENSE_PATH_USER_BASED_KEY)) {
                return configuration.get(LICENSE_PATH_USER_BASED_KEY);
            } else if (NODE_LOCKED_TYPE.equals((license.getActivationData().getType())) && configuration.containsKey(LICENSE_PATH_NODE_LOCKED_KEY)) {
                return configuration.get(LICENSE_PATH_NODE_LOCKED_KEY);
            }
        }
        if (configuration.containsKey(LICENSE_PATH_KEY)) {
            return configuration.get(LicenseManager.LICENSE_PATH_KEY);
        }
        return EMPTY_VALUE;
    }

    /**
     * The order sets priority: user-based, then node-locked, then general, skipping null or empty
     * entries; LicenseManagerImpl takes the first of these paths that exists on disk.
     */
    public List<String> getLicensePaths() {
        List<String> result = new ArrayList<>();
        if (!StringUtils.isEmpty(this.getConfig(LicenseManager.LICENSE_PATH_USER_BASED_KEY))) {
            result.add(this.getConfig(LicenseManager.LICENSE_PATH_USER_BASED_KEY));
        }
        if (!StringUtils.isEmpty(this.getConfig(LicenseManager.LICENSE_PATH_NODE_LOCKED_KEY))) {
            result.add(this.getConfig(LicenseManager.LICENSE_PATH_NODE_LOCKED_KEY));
        }
        if (!StringUtils.isEmpty(this.getConfig(LicenseManager.LICENSE_PATH_KEY))) {
            result.add(this.getConfig(LicenseManager.LICENSE_PATH_KEY));
        }
        LOG.info("The `productInfo` contains the following pathes: " + result);
        return result;
    }

    /**
     * Produces the value of the c= query parameter of the web UI URL; it throws if the launch
     * configuration is absent or empty.
     */
    public String getEncodedLaunchConfiguration() {
        return URLEncoder.encode(getRequiredConfig(LAUNCH_CONFIGURATION_KEY), StandardCharsets.UTF_8);
    }

    /**
     * Empty values count as missing, so defaults the builder stored as empty strings, such as the
     * product version, also fail here with MISSING_REQUIRED_CONFIGURATION.
     */
    public String getRequiredConfig(String key) {
        String value = getConfig(key);
        if (StringUtils.isEmpty(value)) {
            throw new ISULException(ExceptionCode.MISSING_REQUIRED_CONFIGURATION, "The Configuration[" + key + "] is required");
        }
        return value;
    }

    public String getConfig(String key) {
        return configuration.get(key);
    }

    /**
     * Only an absent key triggers the default. A key present with an empty or null value returns
     * that value, so a locale stored as "" stays "".
     */
    public String getConfigOrDefault(String key, String defaultValue) {
        if (!configuration.containsKey(key)) {
            return defaultValue;
        }
        return getConfig(key);
    }

    public String getProductId() {
        return getRequiredConfig(PRODUCT_ID_KEY);
    }

    public void setHeadless(boolean headless) {
        this.headless = headless;
    }

    public boolean isHeadless() {
        return headless;
    }

    public boolean isShowConsole() {
        return this.showConsole;
    }

    public void setShowConsole(boolean showConsole) {
        this.showConsole = showConsole;
    }

    /**
     * Call-time options come first in the merge and the builder's default license options second.
     */
    public Callback[] mergeOptions(Callback[] options) {
        return CallbackDispatcher.mergeCallbacks(options, getLicenseOptions().toArray(Callback[]::new));
    }

}
