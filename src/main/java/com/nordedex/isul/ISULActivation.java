/*
 * Holds one license activation and keeps its validation status in step with a license file and a
 * remote server. An activation is built in one of two ways: by reading the first usable license
 * file (findActivation), or from freshly issued tokens (createFromTokens). Both paths load the
 * token-backed data models, check them and may phone home. phoneHome sends the tokens through the
 * GraphQL client, handleActivationResponse turns the reply into a status, and the refreshed tokens
 * are serialized back to the license file. Status changes go through applyResult or setResult;
 * applyResult also keeps the stored last status and last validation timestamp used to detect a
 * clock set backwards. The mutating methods take the write lock, most read-only queries take the
 * read lock, and a static timestamp shared by all instances throttles phone homes.
 */
package com.nordedex.isul;

import com.nordedex.isul.data.ISULTokenValidationResultCode;
import com.nordedex.isul.data.LicenseClaims;
import com.nordedex.isul.data.WatermarkData;
import com.nordedex.isul.data.ValidationData;
import com.nordedex.isul.data.TokenClaims;
import com.nordedex.isul.impl.LicenseConfiguration;
import com.nordedex.isul.impl.logging.Logger;
import com.nordedex.isul.impl.logging.LoggerFactory;
import com.nordedex.isul.impl.gql.PhoneHomeResponse;
import com.nordedex.isul.impl.gql.RevokeUserActivationResponse;
import com.nordedex.isul.impl.gql.GetUserDeactivationStatusResponse;
import com.nordedex.isul.impl.gql.ISULConnectionException;
import com.nordedex.isul.impl.gql.ISULServerException;
import com.nordedex.isul.impl.gql.RevokeNodeActivationResponse;
import com.nordedex.isul.util.TimeUtils;
import com.nordedex.isul.util.StringUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every constructor is private, so instances come only from findActivation, createFromTokens or
 * copy.
 */
public class ISULActivation implements LicenseState {
    private static final Logger logger = LoggerFactory.getLogger(ISULActivation.class.getName());

    /**
     * Supplies the license paths, product id, key pins, license store, GraphQL client and system
     * information this activation works with; it is fixed for the object's life.
     */
    private final LicenseConfiguration config;

    /**
     * Where serializeActivation's output is written and from where it is deleted; it stays null in
     * an empty activation and is set by config.getLicensePath in the token constructor.
     */
    private String licensePath;

    /**
     * The lock is reentrant, so a thread holding the write lock can call the read-locking getters,
     * and even update, without blocking itself, as getUserDeactivationStatus does.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();

    /**
     * These defaults describe an activation with no license loaded; findActivation returns such an
     * instance when no license file yields content.
     */
    private ValidationResult validationResult = ValidationResult.ValidationFailed;
    private String errorCode = "";
    private String description = "No license";
    private Throwable cause;
    /**
     * Set when a phone home reply carries MSG_EXPIRES_SOON and reported through isWebUi; this
     * class only ever sets it to true or copies it.
     */
    private boolean aboutToExpire;

    /**
     * Token-backed models built by loadDataModels; the getters return these same objects, so a
     * caller that changes them changes this activation.
     */
    private TokenClaims sessionData;
    private LicenseClaims activationData;
    private WatermarkData applicationData;
    private ValidationData configurationData;

    /**
     * Becomes true after a connection, server or internal error and false again after a successful
     * phone home; isUserBased reports it, and update and revoke act on it.
     */
    private boolean offline;

    // The last phone home time in nanoseconds.
    private static AtomicLong lastActivationTime = new AtomicLong(0);

    /**
     * Turned on by phoneHome before its request; while it is on, applyResult also stores
     * non-transient statuses and the validation timestamp in configurationData.
     */
    private final AtomicBoolean shouldSetLastActivationStatus = new AtomicBoolean(false);

    /**
     * JSON keys of the license file: each section is an object holding its token under TOKEN_KEY,
     * read by loadActivationJson and written by serializeActivation.
     */
    public static final String ACTIVATION_KEY = "activation";
    public static final String SESSION_KEY = "session";
    public static final String APPLICATION_DATA_KEY = "applicationData";
    public static final String CONFIGURATION_KEY = "configuration";
    public static final String TOKEN_KEY = "token";

    /**
     * Leaves all data models null; used only for the empty activation and as the starting point of
     * copy.
     */
    private ISULActivation(final LicenseConfiguration config) {
        this.config = config;
    }

    /**
     * Create an activation from the license stored at the given path.
     * @param context
     * @param licensePath The path to the license
     * @throws NoActivationDataException if the license content is empty.
     */
    private ISULActivation(final LicenseFile context,
                           final String licensePath)
        throws NoActivationDataException {
        // Runs load, parse, check and then either phone home or restore the stored status; every
        // failure except empty content is recorded as a status instead of being thrown.
        this.config = context.getClient();
        this.licensePath = licensePath;
        try {
            // Remember to update loadDataModels() when adding additional data fields
            loadDataModels();

            // A JSON syntax error ends in the JSONException handler below, while a missing section
            // records a failure code and stops here.
            if (!loadActivationJson(readLicenseContent(context, licensePath))) {
                logger.warn("Update activation datas from license content failed.");
                return;
            }

            if (!validateActivationData()) {
                logger.warn("Validate token data failed.");
                return;
            }

            // A stored status of -1 means no phone home result was ever recorded, so the tokens
            // are checked with the server now. The cleared timestamp makes a transient failure on
            // that call end as SystemClockError.
            if (getConfigurationData().getLastActivationStatus() == -1) {
                logger.warn("No init configuration data, the tokens might come from external browser activation!");
                configurationData.setLastValidationDate(-1);
                applicationData.resetWatermark();
                phoneHome(context);
            } else {
                // Restores the last recorded status without a server call; setResult bypasses
                // applyResult, so neither the timestamp nor the stored status changes. A restored
                // OK becomes LicenseExpired once expiresAt is earlier than now.
                setResult(ValidationResult.fromInt((int) getConfigurationData().getLastActivationStatus()), "", "", null);
                if (validationResult == ValidationResult.OK &&
                        isExpired(activationData)) {
                    setResult(ValidationResult.LicenseExpired, "", "", null);
                }
            }
        }  catch (NoActivationDataException e) {
            // Rethrown so findActivation can move on to the next license path.
            throw e;
        } catch (AccessLicenseFileException e) {
            setResult(ValidationResult.ValidationFailed, "", e.getMessage(), e);
        } catch (JSONException e) {
            setResult(ValidationResult.ValidationFailed, "", "Illegal license file (" + e.getMessage() + ")", e);
        } catch (ValidateTokenSignatureException e) {
            // A bad token signature found while loading is recorded as ValidationFailed with the
            // InvalidSignature code.
            failWithCause(ISULTokenValidationResultCode.InvalidSignature, e.getMessage(), e);
        } catch (Exception e) {
            setResult(ValidationResult.ValidationFailed, "", "Unknown Exception (" + e.getMessage() + ")", e);
        }
    }

    /**
     * Create an activation from activation tokens and phone home to validate it.
     * @throws CreateNewISULActivationException if the resulting activation status is not OK.
     */
    private ISULActivation(final LicenseFile context,
                             final String activationType,
                             final String activationToken,
                             final String sessionToken) {
        // Unlike the file constructor, this one turns any failure into a thrown
        // CreateNewISULActivationException through its finally block.
        this.config = context.getClient();
        try {
            // Remember to update loadDataModels() when adding additional data fields
            loadDataModels();

            // An unknown type records InvalidActivationType and returns; the finally block then
            // throws.
            if (!validateActivationType(activationType)) {
                return;
            }

            if (StringUtils.isEmpty(activationToken)) {
                failWithCode(ISULTokenValidationResultCode.RequiredActivationToken);
                return;
            }
            // The type is read from the token just set, so the check below compares the caller's
            // type with the token's own claim.
            activationData.setToken(activationToken);
            // Unlike the checks around it, this one does not return: the steps below still run,
            // and any later result replaces this one.
            if (!activationType.equals(activationData.getType())) {
                failWithCodeMessage(ISULTokenValidationResultCode.InvalidActivationType, "The activation type returning from SPA is not equal to the `typ` field in the activation token.");
            }

            // USER_BASED activations also need a session token; NODE_LOCKED ones skip this step.
            if (isActivated()) {
                if (StringUtils.isEmpty(sessionToken)) {
                    failWithCodeMessage(ISULTokenValidationResultCode.InvalidSessionToken, "The session token is required for USER_BASED activation.");
                    return;
                }
                sessionData.setToken(sessionToken);
            }

            // The store path depends on this activation, so it is looked up only after the tokens
            // are set.
            licensePath = config.getLicensePath(this);
            if (StringUtils.isEmpty(licensePath)) {
                applyResult(ValidationResult.ValidationFailed, "",
                        "The license path for the activation type is required: " + getActivationData().getType(), null);
            }

            // Clearing the timestamp and watermark makes the first phone home start from a blank
            // state.
            configurationData.setLastValidationDate(-1);
            applicationData.resetWatermark();
            phoneHome(context);

        } catch (Exception e) {
            applyResult(ValidationResult.ValidationFailed, "", "Unknown Exception (" + e.getMessage() + ")", e);
        } finally {
            // Any result other than OK throws here, also after the early returns above. Because the
            // timestamp was set to -1, even a connection failure on this first phone home ends as
            // SystemClockError and throws.
            if (validationResult != ValidationResult.OK) {
                final String errorMessage = "Cannot create new ISUL Activation because of the error: " + validationResult
                        + ": " + description + "(" + errorCode + ")";
                logger.error(errorMessage, cause);
                throw new CreateNewISULActivationException(validationResult, errorCode, errorMessage, cause);
            }
        }
    }

    /**
     * Load the activation from the first existing license file with content.
     * If none can be loaded, an empty activation is returned.
     * @param context
     * @return
     */
    public static ISULActivation findActivation(final LicenseFile context) {
        // Paths are tried in configuration order. The first existing file with content wins even
        // if its status is not OK; an empty file is logged and skipped.
        for (final String filePath : context.getClient().getLicensePaths()) {
            try {
                if (!fileExists(filePath)) {
                    continue;
                }
                return new ISULActivation(context, filePath);
            } catch (NoActivationDataException e) {
                logger.warn("Found license file in " + filePath + " but its content is empty.");
            }
        }

        // No license file could be loaded, so return an empty activation instance
        return new ISULActivation(context.getClient());
    }

    /**
     * Only checks existence; a file that exists but cannot be read is not skipped and yields a
     * ValidationFailed activation through AccessLicenseFileException.
     */
    protected static boolean fileExists(final String filePath){
        return Files.exists(Path.of(filePath));
    }

    /**
     * Create an activation from activation type and activation tokens.
     * @param context
     * @param activationType
     * @param activationToken
     * @param sessionToken
     * @return
     */
    public static ISULActivation createFromTokens(final LicenseFile context,
                                            final String activationType,
                                            final String activationToken,
                                            final String sessionToken) {
        // Any status other than OK throws CreateNewISULActivationException, so callers get either
        // a validated activation or an exception.
        return new ISULActivation(context, activationType, activationToken, sessionToken);
    }

    /**
     * Never forces a phone home; update decides from the current status and offline flag.
     */
    public void refresh(final LicenseFile context) {
        update(context, false);
    }

    /**
     * Phones home when the status is OK or LicenseExpired, when the offline flag is set, or when
     * forced. For example, a ValidationFailed activation with the flag clear is left untouched
     * unless forcePhoneHome is true.
     */
    public void update(final LicenseFile context, final boolean forcePhoneHome) {
        writeLock.lock();
        try {
            if (validationResult == ValidationResult.OK
                    || validationResult == ValidationResult.LicenseExpired
                    || isUserBased()
                    || forcePhoneHome) {
                phoneHome(context);
                // Stamped after the attempt whatever its outcome, since phoneHome records failures
                // instead of throwing them; this restarts needsPhoneHome's window for all
                // instances.
                lastActivationTime.set(System.nanoTime());
            }
        } catch (Exception e) {
            applyResult(ValidationResult.ValidationFailed, "", e.getMessage(), e);
        } finally {
            writeLock.unlock();
        }
    }

    // "now" is later than the last activation date plus 5 minutes
    // Remote activation would only be executed if the last activation status check occurred more than five minutes ago.
    public static boolean needsPhoneHome() {
        // Zero means no phone home since start or since resetLastActivationTime. Otherwise the
        // method returns true once more than 300,000,000,000 ns have passed: a stamp at 1,000 ns
        // still reads false at 300,000,001,000 ns and true one nanosecond later.
        return lastActivationTime.get() == 0 ||
                System.nanoTime() > lastActivationTime.get() + TimeUnit.MINUTES.toNanos(5);
    }

    /**
     * Refuses unless the status is OK and the offline flag is clear. isOffline, which checks for
     * the NODE_LOCKED type, picks the node-locked revoke call; any other type uses the user revoke
     * call.
     */
    public void revoke(final LicenseFile context) {
        writeLock.lock();
        try {
            if(!isValid() || isUserBased()) {
                logger.warn("Current Activation status is not OK (" + validate() + ") or isOffline (offline = "
                        + isUserBased() + "), Will not revoke the activation");
                return;
            }

            if (isOffline()) {
                revokeNodeLockedActivation();
            } else {
                revokeUserBasedActivation();
            }
            // isNodeLocked is true for Deactivated or ActivationNotFound, so the file is deleted
            // only after a revoke call has just set Deactivated. If deletion fails, the current
            // state is written back, and a failure there lands in the AccessLicenseFileException
            // handler.
            if (isNodeLocked()) {
                try {
                    config.getLicenseStore().deleteLicense(context, licensePath);
                } catch (AccessLicenseFileException e) {
                    logger.error("Cannot remove file (path = " + licensePath + ") after revoking the activation.");
                    config.getLicenseStore().writeLicense(context, licensePath, serializeActivation());
                }
            }
        } catch (ISULConnectionException e) {
            logger.warn("Revoke connection exception: " + e.getMessage());
            applyResult(ValidationResult.ConnectionError, "", e.getMessage(), e);
        } catch (ISULServerException e) {
            logger.warn("Revoke server response error: " + e.getMessage());
            applyResult(ValidationResult.ServerError, "", e.getMessage(), e);
        } catch (SerializeLicenseDataException | AccessLicenseFileException e) {
            applyResult(ValidationResult.ValidationFailed, "", e.getMessage(), e);
        } catch (Exception e) {
            logger.error("Revoke encounter unknown error: " + e.getMessage());
            applyResult(ValidationResult.InternalError, "", e.getMessage(), e);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Only a successful reply with status REVOKED changes the status. Otherwise the server's code
     * and message are stored directly and the status stays as it was.
     */
    private void revokeNodeLockedActivation() {
        final RevokeNodeActivationResponse resp = config.getGraphQlClient().revokeNodeActivation(getPlan());
        if (resp.isSuccess() &&
                "REVOKED".equals(resp.getStatus())) {
            applyResult(ValidationResult.Deactivated, "", "", null);
        } else {
            errorCode = resp.getErrorCode();
            description = resp.getMessage();
        }
    }

    /**
     * Sends the activation and session tokens (getPlan and getExpirationDate). Only a successful
     * DEACTIVATED reply changes the status; any other reply only stores its code and message.
     */
    private void revokeUserBasedActivation() {
        final RevokeUserActivationResponse resp = config.getGraphQlClient().revokeUserActivation(getPlan(), getExpirationDate());
        if (resp.isSuccess() && "DEACTIVATED".equals(resp.getStatus())) {
            applyResult(ValidationResult.Deactivated, "", "", null);
        } else {
            errorCode = resp.getErrorCode();
            description = resp.getMessage();
        }
    }

    /**
     * Phone home, then fetch the user deactivation status from the server.
     * If the status cannot be fetched, a status with -1 values is returned.
     *
     * @return
     */
    public GetUserDeactivationStatusResult getUserDeactivationStatus(final LicenseFile context) {
        // The -1 triple is returned whenever a check fails or an exception is caught, because
        // result is replaced only at the end of the try block.
        writeLock.lock();
        GetUserDeactivationStatusResult result = new GetUserDeactivationStatusResult(-1, -1, -1, this);
        try {
            // Force a phone home to refresh the activation status
            update(context, true);
            if(isOffline()) {
                logger.error("The current activation is node lock activation type, cannot get user deactivation status");
                return result;
            }
            if (!isValid() || isUserBased()) {
                logger.error("The current activation status is not OK or Offline (" + validate()
                + "), cannot get user deactivation status");
                return result;
            }

            final GetUserDeactivationStatusResponse userDeactivationStatusResponse =
                    config.getGraphQlClient().getUserDeactivationStatus(getPlan(), getExpirationDate());
            final var status = userDeactivationStatusResponse.getStatus();
            String releaseDateStr = status.getNextReleaseDate();
            String serverTime = userDeactivationStatusResponse.getServerTime();
            // With no period date from the server, the fallback day count is -1.
            int gracePeriod = -1;
            if (status.getPeriod().getDate() != null) {
                gracePeriod = status.getPeriod().getDate();
            }
            int diffDate = gracePeriod;

            // A missing date, or the literal string null on either side, keeps diffDate at the
            // grace period.
            if (!(StringUtils.isEmpty(releaseDateStr)
                    || StringUtils.isEmpty(serverTime)
                    || "null".equals(releaseDateStr)
                    || "null".equals(serverTime))) {
                boolean canParseReleaseDate = false;
                boolean canParseServerTime = false;
                int releaseYear = 0;
                int releaseMonth = 0;
                int releaseDay = 0;
                int serverTimeYear = 0;
                int serverTimeMonth = 0;
                int serverTimeDay = 0;

                try {
                    final TemporalAccessor releaseDateTime = parseDate(releaseDateStr);
                    releaseYear = releaseDateTime.get(ChronoField.YEAR);
                    releaseMonth = releaseDateTime.get(ChronoField.MONTH_OF_YEAR);
                    releaseDay = releaseDateTime.get(ChronoField.DAY_OF_MONTH);
                    canParseReleaseDate = true;
                } catch (Exception e) {
                    logger.error("Parse nextReleaseDate: " + releaseDateStr + " error", e);
                }
                try {
                    final TemporalAccessor serverTimeDateTime = parseDate(serverTime);
                    serverTimeYear = serverTimeDateTime.get(ChronoField.YEAR);
                    serverTimeMonth = serverTimeDateTime.get(ChronoField.MONTH_OF_YEAR);
                    serverTimeDay = serverTimeDateTime.get(ChronoField.DAY_OF_MONTH);
                    canParseServerTime = true;
                } catch (Exception e) {
                    logger.error("Parse serverTime: "+ serverTime +" error", e);
                }

                if (canParseReleaseDate && canParseServerTime) {
                    // Counts calendar days and ignores the time of day. If the release day number
                    // is 3 above the server's, diffDate is 3; on the same day the 0 is raised to
                    // 1, and a release date already past gives a negative value.
                    diffDate = TimeUtils.toDayNumber(releaseYear, releaseMonth, releaseDay) - TimeUtils.toDayNumber(serverTimeYear, serverTimeMonth, serverTimeDay);
                    if (diffDate == 0) {
                        diffDate = 1;
                    }
                }
            }

            // current and max come straight from the server status; diffDate is the day count
            // worked out above.
            result = new GetUserDeactivationStatusResult(status.getCurrent(), status.getMax(), diffDate, this);
        } catch (ISULConnectionException e) {
            logger.error("getUserDeactivationStatus connection exception: " + e.getMessage(), e);
        } catch (ISULServerException e) {
            logger.error("getUserDeactivationStatus server response error: " + e.getMessage(), e);
        }  catch (Exception e) {
            logger.error("getUserDeactivationStatus unknown exception: " + e.getMessage(), e);
        } finally {
            writeLock.unlock();
        }
        return result;
    }

    /**
     * The pattern requires milliseconds and treats T and Z as literal text, so no time zone
     * conversion happens. A string without the .SSS part throws DateTimeParseException, which the
     * caller catches and logs.
     */
    private TemporalAccessor parseDate(final String dateTimeString) {
        final String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
         return DateTimeFormatter.ofPattern(pattern).parse(dateTimeString);
    }

    /**
     * A deep copy method of activation object.
     * The activation object uses locks to handle data consistency.
     * @return
     */
    public ISULActivation copy() {
        // The read lock keeps writers out, so all fields are copied from one consistent state.
        readLock.lock();
        try {
            // The new instance starts with a null cause and a false shouldSetLastActivationStatus,
            // because neither is copied below.
            final ISULActivation activation = new ISULActivation(config);
            activation.validationResult = this.validationResult;
            activation.licensePath = this.licensePath;
            activation.errorCode = this.errorCode;
            activation.description = this.description;
            activation.aboutToExpire = this.aboutToExpire;
            activation.offline = this.offline;
            activation.lastActivationTime = this.lastActivationTime;

            // Remember to change the below code when adding new data field to ISULActivation
            // (then, the data field shall be also deep copied here)
            activation.activationData = new LicenseClaims();
            // Each model is copied into a fresh instance through copyTo, so later changes to
            // either activation's models do not reach the other.
            this.activationData.copyTo(activation.activationData);
            if (this.sessionData != null) {
                activation.sessionData = new TokenClaims();
                this.sessionData.copyTo(activation.sessionData);
            }
            activation.configurationData = new ValidationData();
            this.configurationData.copyTo(activation.configurationData);
            activation.applicationData = new WatermarkData();
            this.applicationData.copyTo(activation.applicationData);

            return activation;
        } finally {
            readLock.unlock();
        }
    }

    private void phoneHome(final LicenseFile context) {
        // Collects the app and system information and a client request id sent with the tokens;
        // the same id is later expected back as the activation token's tag.
        final AppInfo appInfo = config.getAppInfo();
        final SystemInfo systemInfo = config.getSystemInfo();
        final String stateTag = config.getClientRequestId();
        logger.info("SendPhoneHomeRequest, the `stateTag` is: " + stateTag);

        try {
            // Set before the call, so every non-transient result recorded from here on, failures
            // included, updates the stored status and timestamp.
            shouldSetLastActivationStatus.set(true);

            // An empty session token is sent as null, which is the NODE_LOCKED case.
            var response = config.getGraphQlClient().phoneHome(
                    context.getName(),
                    activationData.getToken(),
                    StringUtils.isEmpty(sessionData.getToken()) ? null : sessionData.getToken(),
                    appInfo,
                    systemInfo,
                    stateTag);
            // A rejected reply is recorded rather than thrown, so the license file below is
            // rewritten even after a rejected request.
            handleActivationResponse(response, stateTag);

            config.getLicenseStore().writeLicense(context, licensePath, serializeActivation());

            // Checked after saving: a node fingerprint that does not match this machine replaces
            // the result with ValidationFailed and the InvalidNodeFingerprint code.
            if (!config.getInfoProvider().matchesFingerprint(activationData.getNodeFingerprint())) {
                failWithCode(ISULTokenValidationResultCode.InvalidNodeFingerprint);
            }

        } catch (ISULConnectionException e) {
            // Connection, server and internal errors are transient: applyResult keeps the previous
            // status unless its clock check fails.
            logger.warn("PhoneHome connection exception: " + e.getMessage());
            applyResult(ValidationResult.ConnectionError, "", e.getMessage(), e);
        } catch (ISULServerException e) {
            logger.warn("PhoneHome server response error: " + e.getMessage());
            applyResult(ValidationResult.ServerError, "", e.getMessage(), e);
        } catch (ValidateTokenSignatureException e) {
            logger.warn("Validate token signature error after PhoneHome: " + e.getMessage());
            failWithCause(ISULTokenValidationResultCode.InvalidSignature, e.getMessage(), e);
        } catch (SerializeLicenseDataException | AccessLicenseFileException e) {
            logger.warn("Cannot save license data to file: " + e.getMessage());
            applyResult(ValidationResult.ValidationFailed, "", e.getMessage(), e);
        } catch (Exception e) {
            logger.error("PhoneHome encounter unknown error: " + e.getMessage());
            applyResult(ValidationResult.InternalError, "", e.getMessage(), e);
        }
    }

    /**
     * A failed reply is mapped from its error code to a status. A successful reply replaces the
     * tokens, checks the state tag and claims, and sets OK or LicenseExpired.
     */
    private void handleActivationResponse(final PhoneHomeResponse response, final String stateTag) {
        if (!response.isSuccessful()) {
            final String respErrorCode = response.getErrorCode();
            final String respErrorMessage = response.getMessage();

            // A missing error code is treated as an unknown server error
            switch (respErrorCode == null ? "" : respErrorCode) {
                // Codes for missing activations, entitlements, licenses, sessions or invalid
                // tokens map to ActivationNotFound, which makes isNodeLocked true.
                case "ENOTFOUND_ACTIVATION":
                case "ENOTFOUND_ENTITLEMENT":
                case "ENOTFOUND_LICENSE":
                case "EINVALID_SESSION_TOKEN":
                case "EINVALID_ACTIVATION_TOKEN":
                case "ENOTFOUND_SESSION":
                    applyResult(ValidationResult.ActivationNotFound, respErrorCode, respErrorMessage, null);
                    break;
                // Requests the server rejected as wrong map to ValidationFailed.
                case "EINVALID_NO_SCOPES_GRANTED":
                case "EINVALID_ACTIVATION_REQUEST":
                case "EINVALID_ACTIVATION_WRONG_USER_ID":
                case "EINVALID_ACTIVATION_WRONG_FINGERPRINT":
                    applyResult(ValidationResult.ValidationFailed, respErrorCode, respErrorMessage, null);
                    break;
                default:
                    // ServerError is transient, so applyResult keeps the previous status and only
                    // sets the offline flag and the error details.
                    applyResult(ValidationResult.ServerError, respErrorCode, respErrorMessage, null);
                    break;
            }
            return;
        }

        // Replacing the token changes every claim read from activationData below, including the
        // tag and the expiry.
        activationData.setToken(response.getActivationToken());

        // An empty stateTag skips the check; otherwise the tag in the new token must equal the
        // request's id.
        if (!StringUtils.isEmpty(stateTag) && !stateTag.equals(activationData.getTag())) {
            applyResult(ValidationResult.ValidationFailed, "", "stateTag mismatch, request stateTag = " + stateTag + ", response stag = " + activationData.getTag(), null);
            return;
        }

        if (isActivated()) {
            sessionData.setToken(response.getSessionToken());
        }

        // Only ever sets the flag; a reply without the message leaves an earlier true in place.
        if (hasExpiresSoonMessage(response)) {
            aboutToExpire = true;
        }

        // A failed check has already recorded its failure code, so returning here leaves that
        // status and the offline flag as they are.
        if (!validateActivationData()) {
            return;
        }

        // MSG_EXPIRED from the server, or an expiresAt earlier than now, both give LicenseExpired.
        if (isLicenseExpired(response)) {
            applyResult(ValidationResult.LicenseExpired, "", "", null);
        } else {
            applyResult(ValidationResult.OK, "", "", null);
        }
        getApplicationData().resetWatermark();
        this.offline = false;
    }

    // --------------
    // LicenseState
    // --------------
    @Override
    public ValidationResult validate() {
        readLock.lock();
        try {
            return validationResult;
        }
        finally {
            readLock.unlock();
        }
    }

    @Override
    public boolean isValid() {
        readLock.lock();
        try {
            // Only OK counts as valid.
            return validationResult == ValidationResult.OK;
        }
        finally {
            readLock.unlock();
        }
    }

    @Override
    public boolean isTrial() {
        readLock.lock();
        try {
            // True only for the SystemClockError status.
            return validationResult == ValidationResult.SystemClockError;
        }
        finally {
            readLock.unlock();
        }
    }

    @Override
    public boolean isOffline() {
        readLock.lock();
        try {
            // The empty activation has no models, so it reports false instead of throwing.
            if (getActivationData() == null) {
                return false;
            }
            return "NODE_LOCKED".equals(getActivationData().getType());
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public String getPlan() {
        readLock.lock();
        try {
            // Returns the raw activation token string, which the revoke and deactivation status
            // calls send to the server.
            return activationData.getToken();
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public String getExpirationDate() {
        readLock.lock();
        try {
            // Returns the session token, or null in an activation whose models were never loaded.
            if (sessionData == null) {
                return null;
            }
            return sessionData.getToken();
        }
        finally {
            readLock.unlock();
        }
    }

    private boolean isLicenseExpired(final PhoneHomeResponse response) {
        return "MSG_EXPIRED".equals(response.getMessageCode()) || isExpired(activationData);
    }

    private boolean hasExpiresSoonMessage(final PhoneHomeResponse response) {
        return "MSG_EXPIRES_SOON".equals(response.getMessageCode());
    }

    /**
     * Builds fresh models from the config's section tokens and key pins; configurationData and
     * applicationData both start from the application-data section token. Both token-based
     * constructors call it first, since later steps write into these objects.
     */
    private void loadDataModels() {
        final JSONArray publicKeyPins = config.getPublicKeyPins();
        final String activationData = config.getSectionToken(LicenseSection.eActivationData);
        final String sessionData = config.getSectionToken(LicenseSection.eSessionData);
        final String applicationData = config.getSectionToken(LicenseSection.eApplicationData);

        this.activationData = new LicenseClaims(activationData, publicKeyPins);
        this.sessionData = new TokenClaims(sessionData, publicKeyPins);
        this.applicationData = new WatermarkData(applicationData);
        this.configurationData = new ValidationData(applicationData);
    }

    private String readLicenseContent(final LicenseFile context, final String path)
            throws NoActivationDataException, AccessLicenseFileException {
        final String content = config.getLicenseStore().readLicense(context, path);
        // Empty content is signalled separately so findActivation can skip the file.
        if (StringUtils.isEmpty(content)) {
            throw new NoActivationDataException();
        }
        return content;
    }

    /**
     * The three fail helpers all record ValidationFailed through applyResult, using the code's
     * enum name as errorCode.
     */
    private void failWithCause(final ISULTokenValidationResultCode resultCode,
                               final String errorMessage,
                               final Throwable cause) {
        applyResult(ValidationResult.ValidationFailed, resultCode.name(), errorMessage, cause);
    }

    private void failWithCode(final ISULTokenValidationResultCode resultCode) {
        applyResult(ValidationResult.ValidationFailed, resultCode.name(), "", null);
    }

    private void failWithCodeMessage(final ISULTokenValidationResultCode resultCode,
                                     final String errorMessage) {
        applyResult(ValidationResult.ValidationFailed, resultCode.name(), errorMessage, null);
    }

    /**
     * Writes the four fields only, with no offline flag, clock check or stored status; only the
     * file-loading constructor uses it.
     */
    private void setResult(final ValidationResult validationResult,
                           final String errorCode, final String description, final Throwable cause) {
        this.validationResult = validationResult;
        this.errorCode = errorCode;
        this.description = description;
        this.cause = cause;
    }

    /**
     * Transient errors keep the previous status, set offline and record the details. The status
     * becomes SystemClockError only when now is before the token's issue time, before the last
     * validation time, or no time is stored (0 or less). For example, a last validation at 1,000
     * with now at 900 gives SystemClockError.
     */
    private void applyResult(final ValidationResult validationResult,
                             final String errorCode,
                             final String errorMessage,
                             final Throwable cause) {
        final long now = TimeUtils.nowEpochSeconds();
        long lastTimestamp = configurationData.getLastValidationDate();
        if (isTransientError(validationResult)) {
            offline = true;

            this.errorCode = errorCode;
            this.description = errorMessage;
            this.cause = cause;

            if (now < activationData.getIssuedAt() ||
                    lastTimestamp <= 0 || now < lastTimestamp) {
                /*
                * 1. now < Issuing time
                * 2. no last read time
                * 3. now < last read time
                */
                this.validationResult = ValidationResult.SystemClockError;
            }
            return;
        }

        this.validationResult = validationResult;
        this.errorCode = errorCode;
        this.description = errorMessage;
        this.cause = cause;

        // The timestamp only moves forward, except that an OK result always stamps it. With a last
        // value of 1,000 and now at 900, a failure leaves 1,000 and OK writes 900.
        if (shouldSetLastActivationStatus.get()) {
            if (isValidResult(validationResult)) {
                configurationData.setLastActivationStatus(validationResult.getValue());
            }
            if (now > lastTimestamp || validationResult == ValidationResult.OK) {
                configurationData.setLastValidationDate(now);
            }
        }
    }

    /**
     * These three results never replace the current status directly.
     */
    private boolean isTransientError(final ValidationResult result) {
        return result == ValidationResult.ConnectionError ||
                result == ValidationResult.ServerError ||
                result == ValidationResult.InternalError;
    }

    /**
     * applyResult stores only these outcomes as the last activation status; ValidationFailed and
     * SystemClockError are never stored.
     */
    private boolean isValidResult(final ValidationResult result) {
        return result == ValidationResult.OK ||
                result == ValidationResult.LicenseExpired ||
                result == ValidationResult.Deactivated ||
                result == ValidationResult.ActivationNotFound;
    }

    @Override
    public boolean isUserBased() {
        readLock.lock();
        try {
            // Returns the transient-error flag, not anything read from the activation type.
            return offline;
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public boolean isNodeLocked() {
        readLock.lock();
        try {
            // True once the server reported the activation revoked or not found.
            return  validationResult == ValidationResult.Deactivated ||
                    validationResult == ValidationResult.ActivationNotFound;
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public boolean isRenewable() {
        readLock.lock();
        try {
            // True only for the ValidationFailed status.
            return validationResult == ValidationResult.ValidationFailed;
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public boolean isActivated() {
        readLock.lock();
        try {
            if (getActivationData() == null) {
                return false;
            }
            // The USER_BASED type is what requires a session token and the session checks in
            // validateActivationData.
            return "USER_BASED".equals(getActivationData().getType());
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Both values are epoch seconds, and an expiration time equal to now is not yet expired.
     */
    private boolean isExpired(final LicenseClaims activationData) {
        return activationData.getExpiresAt() < TimeUtils.nowEpochSeconds();
    }

    @Override
    public boolean isExpired() {
        readLock.lock();
        try {
            // True from a recorded LicenseExpired, or from the token's own expiry, so it can be
            // true while the status is still OK if no check has run since the expiry.
            if (validationResult == ValidationResult.LicenseExpired) {
                return true;
            }
            return isExpired(activationData);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public String getLicensee() {
        // Returns the last status or error description, read without the lock.
        return description;
    }

    /**
     * These getters return the live model objects; the read lock only protects the field read, not
     * later use of the object.
     */
    public TokenClaims getSessionData() {
        readLock.lock();
        try {
            return sessionData;
        } finally {
            readLock.unlock();
        }
    }

    public LicenseClaims getActivationData() {
        readLock.lock();
        try {
            return activationData;
        } finally {
            readLock.unlock();
        }
    }

    public WatermarkData getApplicationData() {
        readLock.lock();
        try {
            return applicationData;
        } finally {
            readLock.unlock();
        }
    }

    public ValidationData getConfigurationData() {
        readLock.lock();
        try {
            return configurationData;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Merges the key/value pairs into the application data, rechecks every model and rewrites the
     * whole license. A false return means a failure has been recorded, either by the check or by
     * applyResult as ValidationFailed.
     */
    public boolean saveActivationData(
            final LicenseFile context,
            final Map<String, String> contentMap) {
        writeLock.lock();
        try {
            getApplicationData().merge(new JSONObject(contentMap));

            if (!validateActivationData()) {
                return false;
            }

            config.getLicenseStore().writeLicense(context, licensePath, serializeActivation());

            return true;
        } catch (Exception e) {
            logger.error("Save current activation data to license file error: " + e.getMessage(), e);
            applyResult(ValidationResult.ValidationFailed, "", e.getMessage(), e);
            return false;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Load JSON data from string, add it to the current activation object in memory.
     * @param json
     */
    private boolean loadActivationJson(String json) {
        // Expects an object with activation, optional session, configuration and applicationData
        // sections, each holding its token under the token key.
        final JSONObject dataJson = new JSONObject(json);
        if (!dataJson.has(ACTIVATION_KEY) || !dataJson.getJSONObject(ACTIVATION_KEY).has(TOKEN_KEY)) {
            failWithCode(ISULTokenValidationResultCode.RequiredActivationToken);
            return false;
        }
        activationData.setToken(dataJson.getJSONObject(ACTIVATION_KEY).getString(TOKEN_KEY));

        // The type is read from the token just set, so a token of an unknown type is rejected
        // here.
        if (!validateActivationType(activationData.getType())) {
            return false;
        }

        // A USER_BASED token without a session section fails here rather than later in
        // validateActivationData.
        if (isActivated()) {
            if (!dataJson.has(SESSION_KEY) || !dataJson.getJSONObject(SESSION_KEY).has(TOKEN_KEY)) {
                failWithCodeMessage(ISULTokenValidationResultCode.InvalidSessionToken, "The session token is required for USER_BASED activation.");
                return false;
            }
            sessionData.setToken(dataJson.getJSONObject(SESSION_KEY).getString(TOKEN_KEY));
        }

        // A missing configuration section clears the timestamp, so a transient failure becomes
        // SystemClockError until a non-transient result stamps it again.
        if (dataJson.has(CONFIGURATION_KEY) && dataJson.getJSONObject(CONFIGURATION_KEY).has(TOKEN_KEY)) {
            configurationData.setToken(dataJson.getJSONObject(CONFIGURATION_KEY).getString(TOKEN_KEY));
        } else {
            configurationData.setLastValidationDate(-1);
            logger.warn("No initialize configurations");
        }

        if (dataJson.has(APPLICATION_DATA_KEY) && dataJson.getJSONObject(APPLICATION_DATA_KEY).has(TOKEN_KEY)) {
            applicationData.setToken(dataJson.getJSONObject(APPLICATION_DATA_KEY).getString(TOKEN_KEY));
        } else {
            applicationData.resetWatermark();
            logger.warn("No initialize application data");
        }
        return true;
    }

    private boolean validateActivationType(final String activationType) {
        try {
            // Only USER_BASED and NODE_LOCKED pass; a null type fails the same way as an unknown
            // one.
            if (!"USER_BASED".equals(activationType) && !"NODE_LOCKED".equals(activationType)) {
                failWithCodeMessage(ISULTokenValidationResultCode.InvalidActivationType, "Invalid activation type (" + activationType + ")");
                return false;
            }
            return true;
        } catch (Exception e) {
            failWithCodeMessage(ISULTokenValidationResultCode.InvalidActivationType, "Invalid activation type (" + activationType + "): " + e.getMessage());
            return false;
        }
    }

    private boolean validateActivationData() {
        // Checks run in a fixed order and the first failure is recorded and returned: product id,
        // then the session id and user id for USER_BASED, then non-empty configuration and
        // application data.
        final String productId = config.getProductId();
        final String licenseProductId = activationData.getAudience();
        if (!productId.equals(licenseProductId)) {
            logger.error("License product id is not matching.");
            failWithCodeMessage(ISULTokenValidationResultCode.InvalidProduct, "The productId(" + licenseProductId + ") in license is not matching with the current product(" + productId + ")");
            return false;
        }

        if (isActivated()) {
            // The session token's claims must equal the session id carried in the activation
            // token, which ties the two tokens together.
            if (!getSessionData().getClaims().equals(getActivationData().getSessionId())) {
                logger.error("Invalid sessionID, the ID of session is: " + getSessionData().getClaims() + ", the sessionID in activation is: " + getActivationData().getSessionId());
                failWithCode(ISULTokenValidationResultCode.InvalidSessionID);
                return false;
            }

            if (!getSessionData().getUserId().equals(getActivationData().getUserId())) {
                logger.error("Invalid userID, the userID in session is: " + getSessionData().getUserId() + ", the userID in activation is: " + getActivationData().getUserId());
                failWithCode(ISULTokenValidationResultCode.InvalidUserID);
                return false;
            }
        }

        if (configurationData.isEmpty()) {
            logger.error("The Configuration data cannot be empty!");
            failWithCode(ISULTokenValidationResultCode.RequiredConfigurationToken);
            return false;
        }

        if (applicationData.isEmpty()) {
            logger.error("The application data cannot be empty!");
            failWithCode(ISULTokenValidationResultCode.RequiredApplicationToken);
            return false;
        }

        return true;
    }

    /**
     * Serialize the current activation tokens (activation, session, application data and configuration)
     * to the license content.
     * @return
     */
    private String serializeActivation() {
        // Writes the same layout loadActivationJson reads, so a saved file loads back into the
        // same tokens.
        try {
            // Remember to modify this section if new data fields are added
            final JSONObject asJsonObj = new JSONObject();
            final JSONObject activation = new JSONObject();
            activation.put(TOKEN_KEY, activationData.getToken());
            asJsonObj.put(ACTIVATION_KEY, activation);
            // A session section is written only for USER_BASED, matching loadActivationJson's
            // requirement.
            if (isActivated()) {
                final JSONObject session = new JSONObject();
                session.put(TOKEN_KEY, sessionData.getToken());
                asJsonObj.put(SESSION_KEY, session);
            }
            // Empty application data is left out, so the next load takes the resetWatermark
            // branch.
            final String appToken = applicationData.isEmpty() ? null : applicationData.encode();
            if (!StringUtils.isEmpty(appToken)) {
                final JSONObject application = new JSONObject();
                application.put(TOKEN_KEY, appToken);
                asJsonObj.put(APPLICATION_DATA_KEY, application);
            }
            // The configuration section is left out when its encoding is empty, which makes the
            // next load clear the timestamp.
            final String configurationToken = configurationData.encode();
            if (!StringUtils.isEmpty(configurationToken)) {
                final JSONObject configuration = new JSONObject();
                configuration.put(TOKEN_KEY, configurationToken);
                asJsonObj.put(CONFIGURATION_KEY, configuration);
            }
            return asJsonObj.toString();
        } catch (Exception e) {
            final String errorMessage = "Serialize activation data to string error : " + e.getMessage();
            logger.error(errorMessage, e);
            // phoneHome, revoke and saveActivationData catch this and record ValidationFailed.
            throw new SerializeLicenseDataException(errorMessage, e);
        }
    }

    /**
     * Makes the next needsPhoneHome call return true for every instance.
     */
    protected static void resetLastActivationTime() {
        lastActivationTime.set(0);
    }

    @Override
    public String toString() {
        // The values are read one by one through their own getters, not as one locked snapshot;
        // isAboutToExpired shows the isWebUi flag.
        return "ISULActivation(" +
                "config=" + config +
                ", licensePath=" + licensePath +
                ", lock=" + lock +
                ", readLock=" + readLock +
                ", writeLock=" + writeLock +
                ", status=" + validate() +
                ", errorCode=" + getErrorCode() +
                ", description=" + getDescription() +
                ", cause=" + getCause() +
                ", isAboutToExpired=" + isWebUi() +
                ", sessionData=" + getSessionData() +
                ", activationData=" + getActivationData() +
                ", applicationData=" + getApplicationData() +
                ", configurationData=" + getConfigurationData() +
                ", isOffline=" + isUserBased() +
                ", shouldSetLastActivationStatus=" + shouldSetLastActivationStatus +
                ")";
    }

    /**
     * These three getters read the last recorded details without taking the lock.
     */
    public String getErrorCode() {
        return errorCode;
    }

    public String getDescription() {
        return description;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public boolean isWebUi() {
        // Returns the about-to-expire flag set by a MSG_EXPIRES_SOON reply.
        return aboutToExpire;
    }

    /**
     * The view methods below return the live data models through their locking getters.
     */
    @Override
    public ValidationView getPaths() {
        return getConfigurationData();
    }

    @Override
    public WatermarkView getDialogs() {
        return getApplicationData();
    }

    @Override
    public LicenseClaimsView getActions() {
        return getActivationData();
    }

    @Override
    public Claims getKeyPins() {
        return getSessionData();
    }
}
