/*
 * Sends licensing GraphQL operations to one server URL by HTTP POST and turns the JSON replies
 * into typed response objects. Each public operation builds a variables object and hands it, with
 * one of the query constants, to executeQuery. executeQuery wraps both into a request body, calls
 * sendRequest, and returns the parsed reply and the x-server-time header as a GraphQLAPIResponse.
 * The operation then reads fields by dotted path and throws ISULServerException when a required
 * field is null or blank. Headers added through addHeader stay on the instance and go out with
 * every later request, so add them before the first call.
 */
package com.nordedex.isul.impl.gql;

import com.nordedex.isul.AppInfo;
import com.nordedex.isul.SdkVersion;
import com.nordedex.isul.SystemInfo;
import com.nordedex.isul.impl.LicenseConfiguration;
import com.nordedex.isul.impl.logging.Logger;
import com.nordedex.isul.impl.logging.LoggerFactory;
import com.nordedex.isul.util.JsonReader;
import com.nordedex.isul.util.StringUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphQLConnectionManager implements IsulGateway {
    private static final Logger LOG = LoggerFactory.getLogger(GraphQLConnectionManager.class.getName());
    /**
     * Every validation message in this class starts with this prefix, so callers see one
     * consistent lead text for malformed replies.
     */
    private static final String INVALID_RESPONSE_PREFIX = "Invalid Server Response: ";
    /**
     * The two inline fragments select different fields for the success and failure types.
     * phoneHome reads exactly these names, so a change to the selection set must be matched in the
     * parsing code.
     */
    public static final String PHONE_HOME_MUTATION = "mutation PhoneHome($eventName: String!, $activationToken: String!, $sessionToken: String, $systemInfo: SystemInfo!, $appInfo: AppInfo!, $stateTag: String) { phoneHome(eventName: $eventName, activationToken: $activationToken, sessionToken: $sessionToken, systemInfo: $systemInfo, appInfo: $appInfo, stateTag: $stateTag) { __typename ... on PhoneHomeSuccess { id isSuccessful messageCode createdAt activationToken sessionToken } ... on PhoneHomeFailure { id isSuccessful errorCode message } } }";
    /**
     * The variable names here must match the keys put into the variables object in
     * getUserDeactivationStatus. The period sub-fields are read one by one as period.date,
     * period.month and so on.
     */
    public static final String DEACTIVATION_STATUS_QUERY = "query getDeactivationStatus($identityDeactivationStatusSessionToken: String!, $identityDeactivationStatusActivationToken: String!) { identity { deactivationStatus(sessionToken: $identityDeactivationStatusSessionToken, activationToken: $identityDeactivationStatusActivationToken) { max current nextReleaseDate period { year month date hours minutes seconds ms } } } }";
    public static final String REVOKE_USER_ACTIVATION_MUTATION = "mutation RevokeUserActivation($activationToken: String!, $sessionToken: String!) { revokeUserActivation(activationToken: $activationToken, sessionToken: $sessionToken) { __typename ... on ActivationStatus { id status } ... on RevokeUserActivationFailure { errorCode message } } }";
    public static final String REVOKE_NODE_ACTIVATION_MUTATION = "mutation RevokeNodeActivation($activationToken: String!) { revokeNodeActivation(activationToken: $activationToken) { __typename ... on EntitlementStatus { id status } ... on RevokeNodeActivationFailure { errorCode message } } }";
    public static final String APP_NAME = "isul";
    /**
     * Sent in the X-ISUL-Agent header as "isul/" followed by this version.
     */
    public static final String AGENT_VERSION = SdkVersion.getVersion();
    private LicenseConfiguration settings;
    private final URL serverUrl;
    /**
     * Extra request headers collected by addHeader. sendRequest applies them after the fixed
     * headers, so a header with the same name replaces the default value.
     */
    private final Map<String, String> headers = new HashMap<>();

    /**
     * Parses the URL once, so every request goes to the same endpoint. A malformed URL fails here
     * as IllegalArgumentException, carrying the bad text, instead of failing on the first request.
     */
    public GraphQLConnectionManager(String url, LicenseConfiguration settings) {
        try {
            this.serverUrl = parseUrl(url);
            this.settings = settings;
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("The URL (" + url + ") format error:" + e.getMessage(), e);
        }
    }

    /**
     * Returns this, so calls can be chained. Putting a name that is already present replaces its
     * earlier value.
     */
    public GraphQLConnectionManager addHeader(String name, String value) {
        this.headers.put(name, value);
        return this;
    }

    @Override
    public PhoneHomeResponse phoneHome(String eventName, String activationToken, String sessionToken, AppInfo appInfo, SystemInfo systemInfo, String stateTag) {
        // With org.json, putting a null value removes the key. A null sessionToken or stateTag is
        // therefore left out of the variables, and the mutation declares both as optional.
        JSONObject variables = new JSONObject();
        variables.put("eventName", eventName);
        variables.put("activationToken", activationToken);
        variables.put("sessionToken", sessionToken);
        // The JSONObject bean constructor builds the nested objects from the getters of SystemInfo
        // and AppInfo.
        variables.put("systemInfo", new JSONObject(systemInfo));
        variables.put("appInfo", new JSONObject(appInfo));
        variables.put("stateTag", stateTag);
        LOG.trace("GraphQLConnectionManager", "phoneHome");
        GraphQLConnectionManager.GraphQLAPIResponse response = this.executeQuery(PHONE_HOME_MUTATION, variables);
        JSONObject phoneHome = JsonReader.getJsonObject(response.getResult(), "data.phoneHome");
        if (phoneHome == null) {
            throw new ISULServerException("Invalid Server Response: phoneHome field cannot be empty");
        } else {
            String id = JsonReader.getString(phoneHome, "id");
            if (StringUtils.isBlank(id)) {
                throw new ISULServerException("Invalid Server Response: id field cannot be empty");
            } else {
                // A Boolean rather than a boolean, so a missing flag can be told apart from false
                // and rejected.
                Boolean isSuccessful = JsonReader.getBoolean(phoneHome, "isSuccessful");
                if (isSuccessful == null) {
                    throw new ISULServerException("Invalid Server Response: isSuccessful field cannot be empty");
                } else if (isSuccessful) {
                    String activationTokenValue = JsonReader.getString(phoneHome, "activationToken");
                    if (StringUtils.isBlank(activationTokenValue)) {
                        throw new ISULServerException("Invalid Server Response: activationToken field cannot be empty");
                    } else {
                        String sessionTokenValue = JsonReader.getString(phoneHome, "sessionToken");
                        String messageCode = JsonReader.getString(phoneHome, "messageCode");
                        if (StringUtils.isBlank(messageCode)) {
                            throw new ISULServerException("Invalid Server Response: messageCode field cannot be empty");
                        } else {
                            String createdAt = JsonReader.getString(phoneHome, "createdAt");
                            return new PhoneHomeResponse(id, true, activationTokenValue, sessionTokenValue, messageCode, createdAt);
                        }
                    }
                } else {
                    String errorCode = JsonReader.getString(phoneHome, "errorCode");
                    if (StringUtils.isBlank(errorCode)) {
                        throw new ISULServerException("Invalid Server Response: errorCode field cannot be empty in a PhoneHomeFailure");
                    } else {
                        String message = JsonReader.getString(phoneHome, "message");
                        return new PhoneHomeResponse(id, false, errorCode, message);
                    }
                }
            }
        }
    }

    @Override
    public GetUserDeactivationStatusResponse getUserDeactivationStatus(String activationToken, String sessionToken) {
        JSONObject variables = new JSONObject();
        variables.put("identityDeactivationStatusSessionToken", sessionToken);
        variables.put("identityDeactivationStatusActivationToken", activationToken);
        GraphQLConnectionManager.GraphQLAPIResponse response = this.executeQuery(DEACTIVATION_STATUS_QUERY, variables);
        JSONObject deactivationStatus = JsonReader.getJsonObject(response.getResult(), "data.identity.deactivationStatus");
        if (deactivationStatus == null) {
            throw new ISULServerException("Invalid Server Response: deactivationStatus field cannot be empty");
        } else {
            // Any exception while reading or setting a field is rethrown as ISULServerException
            // with the cause's message. Callers therefore see one exception type for a malformed
            // deactivationStatus.
            try {
                GetUserDeactivationStatusResponse.DeactivationStatus status = new GetUserDeactivationStatusResponse.DeactivationStatus();
                status.setMax(JsonReader.getInteger(deactivationStatus, "max"));
                status.setCurrent(JsonReader.getInteger(deactivationStatus, "current"));
                status.setNextReleaseDate(JsonReader.getString(deactivationStatus, "nextReleaseDate"));
                GetUserDeactivationStatusResponse.Period period = new GetUserDeactivationStatusResponse.Period();
                // Period parts are read by dotted path relative to deactivationStatus, so no
                // separate null check on the period object is done here.
                period.setDate(JsonReader.getInteger(deactivationStatus, "period.date"));
                period.setMonth(JsonReader.getInteger(deactivationStatus, "period.month"));
                period.setYear(JsonReader.getInteger(deactivationStatus, "period.year"));
                period.setHours(JsonReader.getInteger(deactivationStatus, "period.hours"));
                period.setMinutes(JsonReader.getInteger(deactivationStatus, "period.minutes"));
                period.setSeconds(JsonReader.getInteger(deactivationStatus, "period.seconds"));
                period.setMs(JsonReader.getInteger(deactivationStatus, "period.ms"));
                status.setPeriod(period);
                return new GetUserDeactivationStatusResponse(status, response.getServerTime());
            } catch (Exception e) {
                throw new ISULServerException("Invalid Server Response: Cannot resolve deactivationStatus field's content, error is:" + e.getMessage());
            }
        }
    }

    @Override
    public RevokeUserActivationResponse revokeUserActivation(String activationToken, String sessionToken) {
        JSONObject variables = new JSONObject();
        variables.put("sessionToken", sessionToken);
        variables.put("activationToken", activationToken);
        GraphQLConnectionManager.GraphQLAPIResponse response = this.executeQuery(REVOKE_USER_ACTIVATION_MUTATION, variables);
        JSONObject revokeUser = JsonReader.getJsonObject(response.getResult(), "data.revokeUserActivation");
        if (revokeUser == null) {
            throw new ISULServerException("Invalid Server Response: The revokeUserActivation field cannot be empty");
        } else {
            String status = JsonReader.getString(revokeUser, "status");
            if (!StringUtils.isBlank(status)) {
                String id = JsonReader.getString(revokeUser, "id");
                return new RevokeUserActivationResponse(id, status);
            } else {
                String errorCode = JsonReader.getString(revokeUser, "errorCode");
                String message = JsonReader.getString(revokeUser, "message");
                if (StringUtils.isBlank(errorCode)) {
                    throw new ISULServerException("Invalid Server Response: The errorCode field should not be empty if its status field is empty");
                } else {
                    return RevokeUserActivationResponse.failure(errorCode, message);
                }
            }
        }
    }

    /**
     * Sends the RevokeNodeActivation mutation with only the activation token. It is judged the
     * same way as revokeUserActivation: a non-blank status means success, otherwise errorCode is
     * required.
     */
    @Override
    public RevokeNodeActivationResponse revokeNodeActivation(String activationToken) {
        JSONObject variables = new JSONObject();
        variables.put("activationToken", activationToken);
        GraphQLConnectionManager.GraphQLAPIResponse response = this.executeQuery(REVOKE_NODE_ACTIVATION_MUTATION, variables);
        JSONObject revokeNode = JsonReader.getJsonObject(response.getResult(), "data.revokeNodeActivation");
        if (revokeNode == null) {
            throw new ISULServerException("Invalid Server Response: The field revokeNodeActivation cannot be empty");
        } else {
            String status = JsonReader.getString(revokeNode, "status");
            if (!StringUtils.isBlank(status)) {
                String id = JsonReader.getString(revokeNode, "id");
                return new RevokeNodeActivationResponse(id, status);
            } else {
                String errorCode = JsonReader.getString(revokeNode, "errorCode");
                String message = JsonReader.getString(revokeNode, "message");
                if (StringUtils.isBlank(errorCode)) {
                    throw new ISULServerException("Invalid Server Response: The errorCode field should not be empty if its status field is empty");
                } else {
                    return RevokeNodeActivationResponse.failure(errorCode, message);
                }
            }
        }
    }

    /**
     * Builds the body {"query": ..., "variables": ...} and posts it with the instance headers. The
     * reply body must parse as a JSON object. When it does not, the raw body is logged at error
     * level and an ISULServerException with the parser message is thrown. Element 0 of the
     * sendRequest result is the body and element 1 is the server time.
     */
    protected GraphQLConnectionManager.GraphQLAPIResponse executeQuery(String query, JSONObject variables) {
        JSONObject apiResult = null;
        JSONObject request = new JSONObject();
        request.put("query", query);
        request.put("variables", variables);
        String body = request.toString();
        String[] response = this.sendRequest(this.serverUrl, "POST", body, this.headers);

        try {
            apiResult = new JSONObject(response[0]);
        } catch (JSONException e) {
            LOG.error("ISUL API server respond with illegal content: " + response[0], e);
            throw new ISULServerException(INVALID_RESPONSE_PREFIX + e.getMessage(), e);
        }

        // May be null when the server sends no x-server-time header. It is passed on unchanged.
        String serverTime = response[1];
        return new GraphQLConnectionManager.GraphQLAPIResponse(apiResult, serverTime);
    }

    /**
     * Sends the body and returns the response body and the "x-server-time" header value.
     */
    protected String[] sendRequest(URL url, String method, String body, Map<String, String> headers) {
        Writer writer = null;
        Reader reader = null;
        String result = null;
        String serverTime = null;

        try {
            // The payloads carry activation and session tokens, so only their size is logged
            LOG.info("Request data", body.length() + " characters");
            // A new connection is opened for every call. Connect and read timeouts are each 30
            // seconds.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Connection", "keep-alive");
            connection.setRequestProperty("X-ISUL-Agent", APP_NAME + "/" + AGENT_VERSION);

            // Custom headers are applied last, so they take precedence over the four fixed headers
            // above.
            for (Map.Entry<String, String> kv : headers.entrySet()) {
                connection.setRequestProperty(kv.getKey(), kv.getValue());
            }

            writer = new OutputStreamWriter(connection.getOutputStream());
            writer.write(body);
            writer.flush();
            // Only 2xx codes go on to read the body. For example, 404 raises "HTTP Status Error:
            // 404, Response: " followed by the status text. 204 passes and reads whatever body is
            // present.
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new ISULServerException("HTTP Status Error: " + responseCode + ", Response: " + connection.getResponseMessage());
            }

            // Read after the status check, so a server time is only returned for successful
            // replies.
            serverTime = connection.getHeaderField("x-server-time");
            reader = new InputStreamReader(connection.getInputStream());
            result = StringUtils.readAll(reader, true);
            // The response is logged by size only, for the same reason as the request.
            LOG.info("Response data", result == null ? "null" : result.length() + " characters");
            writer.close();
        } catch (IOException e) {
            throw new ISULConnectionException("HTTP IO Error: " + e.getMessage(), e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    ;
                }
            }

            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    ;
                }
            }

        }

        // The array order is fixed: body first, server time second. executeQuery depends on this
        // order.
        return new String[] { result, serverTime };
    }

    /**
     * Public and static so a URL can be checked without building a manager. It throws
     * MalformedURLException for a bad format.
     */
    public static URL parseUrl(String url) throws MalformedURLException {
        return new URL(url);
    }

    /**
     * Immutable pair of the parsed reply object and the x-server-time header value. It is passed
     * from executeQuery to each operation.
     */
    private static class GraphQLAPIResponse {
        private final JSONObject result;
        private final String serverTime;

        public JSONObject getResult() {
            return this.result;
        }

        public String getServerTime() {
            return this.serverTime;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof GraphQLConnectionManager.GraphQLAPIResponse)) {
                return false;
            } else {
                GraphQLConnectionManager.GraphQLAPIResponse other = (GraphQLConnectionManager.GraphQLAPIResponse)o;
                if (!other.canEqual(this)) {
                    return false;
                } else {
                    label37: {
                        Object this$result = this.getResult();
                        Object other$result = other.getResult();
                        if (this$result == null) {
                            if (other$result == null) {
                                break label37;
                            }
                        } else if (this$result.equals(other$result)) {
                            break label37;
                        }

                        return false;
                    }

                    Object this$serverTime = this.getServerTime();
                    Object other$serverTime = other.getServerTime();
                    if (this$serverTime == null) {
                        if (other$serverTime != null) {
                            return false;
                        }
                    } else if (!this$serverTime.equals(other$serverTime)) {
                        return false;
                    }

                    return true;
                }
            }
        }

        /**
         * Part of the symmetric equals check: the other object must also accept this one.
         */
        protected boolean canEqual(Object other) {
            return other instanceof GraphQLConnectionManager.GraphQLAPIResponse;
        }

        @Override
        public int hashCode() {
            int PRIME = 59;
            int result = 1;
            Object $result = this.getResult();
            result = result * PRIME + ($result == null ? 43 : $result.hashCode());
            Object $serverTime = this.getServerTime();
            result = result * PRIME + ($serverTime == null ? 43 : $serverTime.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "GraphQLConnectionManager.GraphQLAPIResponse(result=" + this.getResult() + ", serverTime=" + this.getServerTime() + ")";
        }

        /**
         * Both values are stored as given. Either may be null, and equals and hashCode allow for
         * that.
         */
        public GraphQLAPIResponse(JSONObject result, String serverTime) {
            this.result = result;
            this.serverTime = serverTime;
        }
    }
}
