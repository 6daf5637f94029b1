package com.nordedex.isul.impl;

import com.nordedex.isul.AppInfo;
import com.nordedex.isul.DeactivationStatus;
import com.nordedex.isul.HostInfo;
import com.nordedex.isul.ISULException;
import com.nordedex.isul.LicenseSection;
import com.nordedex.isul.LicenseStorage;
import com.nordedex.isul.SystemInfo;
import com.nordedex.isul.Version;
import com.nordedex.isul.callback.Callback;
import com.nordedex.isul.impl.gql.GraphQLConnectionManager;
import com.nordedex.isul.impl.gql.IsulGateway;
import com.nordedex.isul.impl.logging.Logger;
import com.nordedex.isul.impl.logging.LoggerFactory;
import com.nordedex.isul.impl.web.JavascriptBridge;
import com.nordedex.isul.impl.web.WebView;
import com.nordedex.isul.util.CallbackDispatcher;
import com.nordedex.isul.util.StringUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.NonNull;

import org.json.JSONArray;

public class LicenseContext {
    private static final Logger logger = LoggerFactory.getLogger(LicenseContext.class.getName());


    private static final Version LIB_VERSION = new Version(1, 0, 1, 1);
    private final String uiUrl;

    private final GraphQLConnectionManager gqlClient;
    private final Map<String, String> configMap;
    private final List<Callback> licenses;
    private final Map<LicenseSection, String> sections;
    private final JSONArray launchData;
    private HostInfo nodeInfo;
    private LicenseStorage store;
    private final Object monitor = new Object();
    private boolean flag;

    /**
     * configMap is copied and must not be null, and later changes to the caller's map are not
     * seen. The headers are fixed here, so a HostInfo passed to setNodeInfo does not change the OS
     * name already sent.
     */
    public LicenseContext(String uiUrl, String gqlUrl, Map<String, String> configMap, List<Callback> licenses, Map<LicenseSection, String> sections, JSONArray launchData) {
        this.licenses = licenses;
        nodeInfo = new HostInfoProvider();

        String libVersion = this.getVersionString();
        this.configMap = new HashMap<>(configMap);
        this.configMap.put("isul_version", libVersion);
        this.uiUrl = uiUrl;
        this.sections = sections;
        this.launchData = launchData;
        gqlClient = new GraphQLConnectionManager(gqlUrl, this);
        // X-ISUL-Product joins ProductID, OS name and ProductVersion, for example "P/Linux/2.0". A
        // missing config entry appears as "null", and a missing Locale passes null to addHeader.
        gqlClient.addHeader("X-Api-Key", "API-KEY-FOR-BACKOFFICE-AUTHENTICATION")
                .addHeader("X-ISUL-Lib", "isul-lib/" + libVersion)
                .addHeader("X-ISUL-Locale", this.configMap.get("Locale"))
                .addHeader("X-ISUL-Product", this.configMap.get("ProductID") + "/" + nodeInfo.getOsName() + "/" + this.configMap.get("ProductVersion"));
    }

    /**
     * Affects later getSystemInfo, getAppInfo and getNodeInfo calls, not the request headers.
     */
    public void setNodeInfo(HostInfo nodeInfo) {
        this.nodeInfo = nodeInfo;
    }

    public void setStore(LicenseStorage store) {
        this.store = store;
    }

    public void replaceStore(LicenseStorage store) {
        this.store = store;
    }

    public JavascriptBridge createBridge(WebView activation, LicenseManager licenseManager, Callback[] callbacks) {
        return new JavascriptBridge(activation, this, licenseManager, callbacks);
    }

    public List<Callback> getLicenses() {
        return licenses;
    }

    public HostInfo getNodeInfo() {
        return nodeInfo;
    }

    public IsulGateway getGqlClient() {
        return gqlClient;
    }

    /**
     * Falls back to a LicenseFileStore on first use if no store was set.
     */
    public synchronized LicenseStorage getStore() {
        if (store == null) {
            store = new LicenseFileStore();
        }
        return store;
    }

    public String getUiUrl() {
        return uiUrl;
    }

    public String getVersionString() {
        return formatVersion(LIB_VERSION);
    }

    /**
     * Build 0 is omitted: 2.3.4 with build 0 gives "2.3.4", and with build 5 gives "2.3.4+5".
     */
    private static String formatVersion(Version ver){
        String out = ver.getMajor() + "." + ver.getMinor() + "." + ver.getPatch();
        if (ver.getBuild() != 0){
            out += "+" + ver.getBuild();
        }
        return out;
    }

    /**
     * getNodeFingerprint can throw ISULException when no usable MAC exists, and that propagates
     * from here.
     */
    public SystemInfo getSystemInfo() {
        return new SystemInfo(
                Arrays.asList(nodeInfo.getIpAddresses()),
                Arrays.asList(nodeInfo.getMacAddresses()),
                nodeInfo.getNodeFingerprint(),
                nodeInfo.getExtraInfo(),
                nodeInfo.getOsName(),
                nodeInfo.getOsVersion(),
                nodeInfo.getArchInfo()[1],
                nodeInfo.getArchInfo()[0],
                nodeInfo.getComputerName(),
                nodeInfo.getUserName(),
                nodeInfo.getExtraData(),
                nodeInfo.getHardwareId());
    }

    public AppInfo getAppInfo() {
        return new AppInfo(
                configMap.get("ProductID"),
                configMap.get("ProductBuildNumber"),
                configMap.get("ProductVersion"),
                configMap.get("ProductBuildType"),
                getConfigOrDefault("Locale", "en-us"),
                nodeInfo.getArchInfo()[1],
                nodeInfo.getArchInfo()[0]
        );
    }

    public String getClientRequestId() {
        return configMap.get("ClientRequestID");
    }


    public String getSection(LicenseSection section) {
        return sections.get(section);
    }

    public JSONArray getJsonArray() {
        return launchData;
    }


    /**
     * A type-specific path wins when its key is present, even if its value is blank; otherwise
     * LicensePath is used, else "". Null or empty details skip straight to LicensePath.
     */
    public String resolveLicensePath(@NonNull DeactivationStatus license) {
        if (license.getLicenseDetails() != null && !license.getLicenseDetails().isEmpty()) {
            if ("USER_BASED".equals(license.getLicenseDetails().getLicenseType()) && this.configMap.containsKey("LicensePathUserBased")) {
                return this.configMap.get("LicensePathUserBased");
            }

            if ("NODE_LOCKED".equals(license.getLicenseDetails().getLicenseType()) && this.configMap.containsKey("LicensePathNodeLocked")) {
                return this.configMap.get("LicensePathNodeLocked");
            }
        }

        if (this.configMap.containsKey("LicensePath")) {
            return this.configMap.get("LicensePath");
        } else {
            return "";
        }
    }

    /**
     * Order is user-based, node-locked, then general. Blank entries are skipped and duplicate
     * paths are kept, so registerCallback may delete the same path twice.
     */
    public List<String> getLicensePaths() {
        ArrayList<String> paths = new ArrayList<>();
        if (!StringUtils.isBlank(this.getConfigValue("LicensePathUserBased"))) {
            paths.add(this.getConfigValue("LicensePathUserBased"));
        }

        if (!StringUtils.isBlank(this.getConfigValue("LicensePathNodeLocked"))) {
            paths.add(this.getConfigValue("LicensePathNodeLocked"));
        }

        if (!StringUtils.isBlank(this.getConfigValue("LicensePath"))) {
            paths.add(this.getConfigValue("LicensePath"));
        }

        logger.trace("The `productInfo` contains the following pathes: " + paths);
        return paths;
    }

    /**
     * Form encoding turns spaces into "+".
     */
    public String getEncodedLaunchConfiguration() {
        return URLEncoder.encode(this.getRequiredConfig("LaunchConfiguration"), StandardCharsets.UTF_8);
    }

    public String getRequiredConfig(String name) {
        String value = this.getConfigValue(name);
        if (StringUtils.isBlank(value)) {
            String msg = "The Configuration[" + name + "] is required";
            throw new ISULException(ISULException.ExceptionCode.MISSING_REQUIRED_CONFIGURATION, msg);
        } else {
            return value;
        }
    }

    public String getConfigValue(String name) {
        return this.configMap.get(name);
    }

    /**
     * The default applies only when the key is absent; a key mapped to null yields null.
     */
    public String getConfigOrDefault(String name, String defaultValue) {
        return !this.configMap.containsKey(name) ? defaultValue : this.getConfigValue(name);
    }

    public String getProductId() {
        return getRequiredConfig("ProductID");
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public boolean isFlag() {
        return flag;
    }

    /**
     * Per-call callbacks are passed before the configured ones.
     */
    public Callback[] mergeLicenses(Callback[] callbacks) {
        return CallbackDispatcher.mergeCallbacks(callbacks, getLicenses().toArray(Callback[]::new));

    }
}
