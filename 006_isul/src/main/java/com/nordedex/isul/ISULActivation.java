package com.nordedex.isul;

import com.nordedex.isul.util.DateUtils;
import com.nordedex.isul.util.StringUtils;
import com.nordedex.isul.data.ActivationData;
import com.nordedex.isul.data.ApplicationData;
import com.nordedex.isul.data.ConfigurationData;
import com.nordedex.isul.data.ISULTokenValidationResultCode;
import com.nordedex.isul.data.SessionData;
import com.nordedex.isul.impl.LicenseConfiguration;
import com.nordedex.isul.impl.logging.Logger;
import com.nordedex.isul.impl.logging.LoggerFactory;
import com.nordedex.isul.impl.gql.DeactivationResponse;
import com.nordedex.isul.impl.gql.GetUserDeactivationStatusResponse;
import com.nordedex.isul.impl.gql.ISULConnectionException;
import com.nordedex.isul.impl.gql.ISULServerException;
import com.nordedex.isul.impl.gql.PhoneHomeResponse;
import com.nordedex.isul.impl.gql.RevokeResponse;

import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one activation's license state: tokens, last validation result and error details. Public
 * mutating operations take the write lock and readers take the read lock. Because the lock is
 * reentrant, a write-lock holder can call the read-locked getters, and revoke can call refresh,
 * without deadlocking.
 */
public class ISULActivation implements ActivationStatus {

	private static final Logger logger = LoggerFactory.getLogger(ISULActivation.class.getName());
	private final LicenseConfiguration config;
	private String licensePath;
	private final ReadWriteLock lock = new ReentrantReadWriteLock();
	private final Lock readLock = lock.readLock();
	private final Lock writeLock = lock.writeLock();

	public static final String ACTIVATION_KEY = "activation";
	public static final String SESSION_KEY = "session";
	public static final String APPLICATION_DATA_KEY = "applicationData";
	public static final String CONFIGURATION_KEY = "configuration";

	public static final String TOKEN_KEY = "token";

	/**
	 * Stays ValidationFailed with "No license" until a load or create records another result.
	 */
	private ValidationResult validationResult = ValidationResult.ValidationFailed;

	private String errorCode = "";
	private String description = "No license";
	private Throwable cause;
	private boolean aboutToExpire;

	private SessionData sessionData;
	private ActivationData activationData;
	private ApplicationData applicationData;
	private ConfigurationData configurationData;

	private boolean offline;
	/**
	 * Zero means never refreshed, so the first refreshIfNeeded always phones home.
	 */
	private AtomicLong lastRefreshingTimeNanos = new AtomicLong(0L);
	/**
	 * Set by the first phoneHome. Until then updateStatus does not write the status code or last
	 * check time into the configuration data, so results reached while loading from file are not
	 * recorded. Nothing in this class clears it again.
	 */
	private final AtomicBoolean shouldSetLastActivationStatus = new AtomicBoolean(false);

	/**
	 * Used by copy and by loadActivation when no path holds data. All data fields stay null.
	 */
	private ISULActivation(LicenseConfiguration config) {
		this.config = config;
	}

	/**
	 * Loads from a license file. It throws NoActivationDataException only when the file is empty;
	 * every other failure is recorded in the status instead of thrown.
	 */
	private ISULActivation(ActivationContext context, String path) throws NoActivationDataException {
		this.config = context.getConfig();
		this.licensePath = path;
		try {
			loadLicenseData();
			if (!this.parseLicenseFile(this.readLicenseData(context, path))) {
				return;
			}
			if (!this.validateLicense()) {
				return;
			}
			// A refresh time of -1 means no prior check. Any other value is read back as the code
			// of the last recorded ValidationResult.
			if (this.getConfigurationData().getRefreshTime() == -1) {
				logger.info("No init configuration data, the tokens might come from external browser activation!");
				// With last check time -1, a connection failure during this phone-home turns the
				// result into SystemClockError, because updateStatus sees no valid last check.
				this.configurationData.setLastCheckTime(-1);
				this.applicationData.clear();
				this.phoneHome(context);
			} else {
				this.updateStatus(ValidationResult.fromInt((int) this.getConfigurationData().getRefreshTime()), "", "", null);
				// A restored OK is downgraded to LicenseExpired from the local expiry time, before
				// any server contact.
				if (this.validationResult == ValidationResult.OK && isActivationExpired(this.activationData)) {
					this.updateStatus(ValidationResult.LicenseExpired, "", "", null);
				}
				// refresh phones home only for OK, LicenseExpired or offline states, so any other
				// restored failure is kept as is.
				this.refresh(context);
			}
		} catch (NoActivationDataException ex) {
			// Rethrown so loadActivation moves on to the next path.
			throw ex;
		} catch (AccessLicenseFileException ex) {
			this.updateStatus(ValidationResult.ValidationFailed, "", ex.getMessage(), ex);
		} catch (JSONException ex) {
			this.updateStatus(ValidationResult.ValidationFailed, "", "Illegal license file (" + ex.getMessage() + ")", ex);
		} catch (ValidateTokenSignatureException ex) {
			this.failWithTokenError(ISULTokenValidationResultCode.InvalidSignature, ex.getMessage(), ex);
		} catch (Exception ex) {
			this.updateStatus(ValidationResult.ValidationFailed, "", "Unknown Exception (" + ex.getMessage() + ")", ex);
		}
	}

	/**
	 * Creates an activation from freshly issued tokens. Unlike the file constructor, any result
	 * other than OK is thrown as CreateNewISULActivationException at the end.
	 */
	private ISULActivation(ActivationContext context, String activationType, String activationToken, String sessionToken) {
		this.config = context.getConfig();
		try {
			loadLicenseData();
			if (!validateActivationType(activationType)) {
				return;
			}
			if (StringUtils.isEmpty(activationToken)) {
				this.failWithToken(ISULTokenValidationResultCode.RequiredActivationToken);
				return;
			}
			this.activationData.setToken(activationToken);

			// The activation type read from the token must equal the type that was passed in.
			if (!activationType.equals(this.activationData.getActivationType())) {
				failWithTokenMessage(ISULTokenValidationResultCode.InvalidActivationType, "The activation type returning from SPA is not equal to the `typ` field in the activation token.");
				return;
			}

			if (this.isUserBased()) {
				if (StringUtils.isEmpty(sessionToken)) {
					this.failWithTokenMessage(ISULTokenValidationResultCode.InvalidSessionToken, "The session token is required for USER_BASED activation.");
					return;
				}
				this.sessionData.setToken(sessionToken);
			}
			// The path depends on the activation type, so it is looked up only after the token is
			// set.
			this.licensePath = this.config.getLicensePath(this);
			if (StringUtils.isEmpty(this.licensePath)) {
				this.updateStatus(ValidationResult.ValidationFailed, "", "The license path for the activation type is required: " + this.getActivationData().getActivationType(), null);
				return;
			}

			// Starts from no previous check and empty application data, so the first phone-home
			// response supplies both.
			this.configurationData.setLastCheckTime(-1);
			this.applicationData.clear();

			this.phoneHome(context);
		} catch (Exception ex) {
			this.updateStatus(ValidationResult.ValidationFailed, "", "Unknown Exception (" + ex.getMessage() + ")", ex);
		}

		// This also catches failures that phoneHome recorded, since phoneHome never throws.
		if (this.validationResult != ValidationResult.OK) {
			String message = "Cannot create new ISUL Activation because of the error: " + this.validationResult + ": " + this.description + "(" + this.errorCode + ")";
			logger.error(message, this.cause);
			throw new CreateNewISULActivationException(this.validationResult, this.errorCode, message, this.cause);
		}
	}

	/**
	 * Tries paths in order. The first path with a non-empty file wins, even if its license fails
	 * validation.
	 */
	public static ISULActivation loadActivation(ActivationContext context) {
		for (String licensePath : context.getConfig().getLicensePaths()) {
			try {
				return new ISULActivation(context, licensePath);
			} catch (NoActivationDataException ex) {
				// no license data at this path, try the next one
			}
		}
		return new ISULActivation(context.getConfig());
	}

	public static ISULActivation createActivation(ActivationContext context, String activationType, String activationToken, String sessionToken) {
		return new ISULActivation(context, activationType, activationToken, sessionToken);
	}

	public void refresh(ActivationContext context) {
		this.refreshIfNeeded(context, false);
	}

	/**
	 * Phones home only for OK, LicenseExpired or offline states, and only if it has never
	 * refreshed, more than 300 s (300,000,000,000 ns) have passed, or the interval is ignored. The
	 * timestamp is set even when phoneHome recorded a failure, so failed attempts also hold off
	 * the next one.
	 */
	public void refreshIfNeeded(ActivationContext context, boolean ignoreRefreshInterval) {
		this.writeLock.lock();
		try {
			if ((this.validationResult == ValidationResult.OK || this.validationResult == ValidationResult.LicenseExpired || this.isOffline())
					&& (this.lastRefreshingTimeNanos.get() == 0 || System.nanoTime() > this.lastRefreshingTimeNanos.get() + 300000000000L || ignoreRefreshInterval == true)) {
				this.phoneHome(context);
				this.lastRefreshingTimeNanos.set(System.nanoTime());
			}
		} catch (Exception ex) {
			this.updateStatus(ValidationResult.ValidationFailed, "", ex.getMessage(), ex);
		} finally {
			this.writeLock.unlock();
		}
	}

	/**
	 * Refreshes first so the request uses current tokens. It does nothing unless the activation is
	 * OK and online. The license file is removed only once the server confirms the revoke or
	 * deactivation.
	 */
	public void revoke(ActivationContext context) {
		this.writeLock.lock();
		try {
			this.refresh(context);
			if (!this.isOk() || this.isOffline()) {
				return;
			}
			if (this.isNodeLocked()) {
				this.checkRevokedStatus();
			} else {
				this.checkDeactivatedStatus();
			}
			if (this.isDeactivated()) {
				try {
					this.config.getFileStore().deleteFile(context, this.licensePath);
				} catch (AccessLicenseFileException ex) {
					logger.warn("Cannot remove file (path = " + this.licensePath + ") after revoking the activation.");
					// If deletion fails, the file is overwritten with the current serialized
					// license. A failure there ends in the AccessLicenseFileException branch
					// below.
					this.config.getFileStore().writeFile(context, this.licensePath, this.serializeLicense());
				}
			}
		} catch (ISULConnectionException ex) {
			logger.info("Revoke connection exception: " + ex.getMessage());
			this.updateStatus(ValidationResult.ConnectionError, "", ex.getMessage(), ex);
		} catch (ISULServerException ex) {
			logger.info("Revoke server response error: " + ex.getMessage());
			this.updateStatus(ValidationResult.ServerError, "", ex.getMessage(), ex);
		} catch (SerializeLicenseDataException | AccessLicenseFileException ex) {
			this.updateStatus(ValidationResult.ValidationFailed, "", ex.getMessage(), ex);
		} catch (Exception ex) {
			logger.warn("Revoke encounter unknown error: " + ex.getMessage());
			this.updateStatus(ValidationResult.InternalError, "", ex.getMessage(), ex);
		} finally {
			this.writeLock.unlock();
		}

	}

	/**
	 * Node-locked activations are revoked. On any other response only the error details change, so
	 * isDeactivated stays false and the file is kept.
	 */
	private void checkRevokedStatus() {
		RevokeResponse revokeResponse = this.config.getGraphQlClient().revokeActivation(this.getActivationToken());
		if (revokeResponse.isSuccess() && "REVOKED".equals(revokeResponse.getStatus())) {
			this.updateStatus(ValidationResult.Deactivated, "", "", null);
		} else {
			this.errorCode = revokeResponse.getErrorCode();
			this.description = revokeResponse.getErrorDescription();
		}
	}

	/**
	 * Same contract as checkRevokedStatus, but for deactivation, which also sends the session
	 * token.
	 */
	private void checkDeactivatedStatus() {
		DeactivationResponse deactivationResponse = this.config.getGraphQlClient().deactivateActivation(this.getActivationToken(), this.getSessionToken());
		if (deactivationResponse.isSuccess() && "DEACTIVATED".equals(deactivationResponse.getStatus())) {
			this.updateStatus(ValidationResult.Deactivated, "", "", null);
		} else {
			this.errorCode = deactivationResponse.getErrorCode();
			this.description = deactivationResponse.getErrorDescription();
		}
	}

	/**
	 * Always refreshes, ignoring the interval. It returns (-1, -1, -1) for node-locked, non-OK or
	 * offline activations and on any exception.
	 */
	public DeactivationStatus getUserDeactivationStatus(ActivationContext context) {
		this.writeLock.lock();
		DeactivationStatus defaultDeactivationStatus = new DeactivationStatus(-1, -1, -1, this);
		try {
			this.refreshIfNeeded(context, true);
			if (isNodeLocked()) {
				logger.warn("The current activation is node lock activation type, cannot get user deactivation status");
				return defaultDeactivationStatus;
			}
			if (!this.isOk() || this.isOffline()) {
				logger.warn("The current activation status is not OK or Offline (" + this.getValidationResult() + "), cannot get user deactivation status");
				return defaultDeactivationStatus;
			}
			GetUserDeactivationStatusResponse response = this.config.getGraphQlClient().getUserDeactivationStatus(this.getActivationToken(), this.getSessionToken());
			GetUserDeactivationStatusResponse.Status status = response.getStatus();
			String currentTimestamp = response.getServerTime();
			// -1 when the server gives no count.
			int availableNumber = -1;
			if (status.getDetails().getValue() != null) {
				availableNumber = status.getDetails().getValue();
			}

			int releaseTimeInDays = availableNumber;
			// If either date is missing or the literal string "null", the count from the status
			// details is reported instead.
			if (StringUtils.isEmpty(status.getNextReleaseDate()) || StringUtils.isEmpty(currentTimestamp) || "null".equals(status.getNextReleaseDate()) || "null".equals(currentTimestamp)) {
				// no dates to compare, keep the value from the status details
			} else {
				int nextReleaseYear = 0, nextReleaseMonth = 0, nextReleaseDay = 0;
				int currentTimestampYear = 0, currentTimestampMonth = 0, currentTimestampDay = 0;
				boolean fail = false;
				try {
					TemporalAccessor nextReleaseDateTemporal = parseDateTime(status.getNextReleaseDate());
					nextReleaseYear = nextReleaseDateTemporal.get(ChronoField.YEAR);
					nextReleaseMonth = nextReleaseDateTemporal.get(ChronoField.MONTH_OF_YEAR);
					nextReleaseDay = nextReleaseDateTemporal.get(ChronoField.DAY_OF_MONTH);
				} catch (Exception ex) {
					fail = true;
					logger.error("Parse nextReleaseDate: " + status.getNextReleaseDate() + " error", ex);
				}

				try {
					TemporalAccessor currentTimestampTemporal = parseDateTime(currentTimestamp);
					currentTimestampYear = currentTimestampTemporal.get(ChronoField.YEAR);
					currentTimestampMonth = currentTimestampTemporal.get(ChronoField.MONTH_OF_YEAR);
					currentTimestampDay = currentTimestampTemporal.get(ChronoField.DAY_OF_MONTH);
				} catch (Exception ex) {
					fail = true;
					logger.error("Parse serverTime: " + currentTimestamp + " error", ex);
				}

				if (!fail) {
					// Whole calendar days; time of day is ignored. A release three calendar days
					// after the server's day gives 3, whatever the hours. If either parse failed,
					// the details count is kept.
					releaseTimeInDays = DateUtils.toEpochDay(nextReleaseYear, nextReleaseMonth, nextReleaseDay) - DateUtils.toEpochDay(currentTimestampYear, currentTimestampMonth, currentTimestampDay);
					// A same-day release is reported as 1, never 0. Negative differences pass
					// through unchanged.
					if (releaseTimeInDays == 0) {
						releaseTimeInDays = 1;
					}
				}
			}

			DeactivationStatus deactivation = new DeactivationStatus(status.getMaxActivations().intValue(), status.getActivations().intValue(), releaseTimeInDays, this);
			return deactivation;
		} catch (ISULConnectionException ex) {
			logger.error("getUserDeactivationStatus connection exception: " + ex.getMessage(), ex);
		} catch (ISULServerException ex) {
			logger.error("getUserDeactivationStatus server response error: " + ex.getMessage(), ex);
		} catch (Exception ex) {
			logger.error("getUserDeactivationStatus unknown exception: " + ex.getMessage(), ex);
		} finally {
			this.writeLock.unlock();
		}

		return defaultDeactivationStatus;
	}

	/**
	 * Expects exactly three fraction digits and a trailing literal 'Z'. No zone is applied. Any
	 * other shape throws, and callers catch that.
	 */
	private TemporalAccessor parseDateTime(String timestamp) {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		return formatter.parse(timestamp);
	}

	/**
	 * The data objects are copied through their copy methods, and sessionData may stay null.
	 * activationData, configurationData and applicationData must be non-null. The cause is not
	 * copied, and shouldSetLastActivationStatus starts false in the copy.
	 */
	public ISULActivation copy() {
		this.readLock.lock();
		try {
			ISULActivation result = new ISULActivation(this.config);
			result.validationResult = this.validationResult;
			result.licensePath = this.licensePath;
			result.errorCode = this.errorCode;
			result.description = this.description;
			result.aboutToExpire = this.aboutToExpire;
			result.offline = this.offline;
			// The same AtomicLong is shared, so a refresh through either object holds off the next
			// one in both.
			result.lastRefreshingTimeNanos = lastRefreshingTimeNanos;

			result.activationData = new ActivationData();
			this.activationData.copy(result.activationData);

			if (this.sessionData != null) {
				result.sessionData = new SessionData();
				this.sessionData.copy(result.sessionData);
			}

			result.configurationData = new ConfigurationData();
			this.configurationData.copy(result.configurationData);

			result.applicationData = new ApplicationData();
			this.applicationData.copy(result.applicationData);
			return result;
		} finally {
			this.readLock.unlock();
		}
	}

	/**
	 * Never throws; every failure is recorded in the status. The file is written whenever the
	 * server answered, including error responses. The fingerprint check runs after the write, so a
	 * mismatch fails the status while the file is already saved.
	 */
	private void phoneHome(ActivationContext context) {
		AppInfo appInfo = this.config.getAppInfo();
		SystemInfo systemInfo = this.config.getSystemInfo();
		String stateTag = this.config.getClientRequestId();
		logger.error("SendPhoneHomeRequest, the `stateTag` is: " + stateTag);

		try {
			this.shouldSetLastActivationStatus.set(true);
			PhoneHomeResponse response = this.config.getGraphQlClient().phoneHome(context.getProductKey(), this.activationData.getToken(),
					StringUtils.isEmpty(this.sessionData.getToken()) ? null : this.sessionData.getToken(), appInfo, systemInfo, stateTag);
			this.handlePhoneHomeResponse(response, stateTag);
			this.config.getFileStore().writeFile(context, this.licensePath, this.serializeLicense());
			if (!this.config.getPlatform().matchesFingerprint(this.activationData.getNodeFingerprint())) {
				this.failWithToken(ISULTokenValidationResultCode.InvalidNodeFingerprint);
			}
		} catch (ISULConnectionException ex) {
			logger.info("PhoneHome connection exception: " + ex.getMessage());
			this.updateStatus(ValidationResult.ConnectionError, "", ex.getMessage(), ex);
		} catch (ISULServerException ex) {
			logger.info("PhoneHome server response error: " + ex.getMessage());
			this.updateStatus(ValidationResult.ServerError, "", ex.getMessage(), ex);
		} catch (ValidateTokenSignatureException ex) {
			logger.info("Validate token signature error after PhoneHome: " + ex.getMessage());
			this.failWithTokenError(ISULTokenValidationResultCode.InvalidSignature, ex.getMessage(), ex);
		} catch (SerializeLicenseDataException | AccessLicenseFileException ex) {
			logger.info("Cannot save license data to file: " + ex.getMessage());
			this.updateStatus(ValidationResult.ValidationFailed, "", ex.getMessage(), ex);
		} catch (Exception ex) {
			logger.warn("PhoneHome encounter unknown error: " + ex.getMessage());
			this.updateStatus(ValidationResult.InternalError, "", ex.getMessage(), ex);
		}
	}

	/**
	 * The listed not-found codes mean ActivationNotFound, token and request errors mean
	 * ValidationFailed, and any other error code means ServerError, which updateStatus treats as
	 * offline.
	 */
	private void handlePhoneHomeResponse(PhoneHomeResponse response, String requestStateTag) {
		if (!response.isSuccess()) {
			String errorCode = response.getErrorCode();
			String errorMessage = response.getErrorMessage();
			if ("ENOTFOUND_ACTIVATION".equals(errorCode)
					|| "ENOTFOUND_ENTITLEMENT".equals(errorCode)
					|| "ENOTFOUND_LICENSE".equals(errorCode)) {
				this.updateStatus(ValidationResult.ActivationNotFound, errorCode, errorMessage, null);
				return;
			}
			if ("EINVALID_SESSION_TOKEN".equals(errorCode)
					|| "EINVALID_ACTIVATION_TOKEN".equals(errorCode)
					|| "ENOTFOUND_SESSION".equals(errorCode)
					|| "EINVALID_NO_SCOPES_GRANTED".equals(errorCode)
					|| "EINVALID_ACTIVATION_REQUEST".equals(errorCode)
					|| "EINVALID_ACTIVATION_WRONG_USER_ID".equals(errorCode)
					|| "EINVALID_ACTIVATION_WRONG_FINGERPRINT".equals(errorCode)) {
				this.updateStatus(ValidationResult.ValidationFailed, errorCode, errorMessage, null);
				return;
			}
			this.updateStatus(ValidationResult.ServerError, errorCode, errorMessage, null);
			return;
		}
		// Stored before the stateTag check, because the tag is read from this new token. On a
		// mismatch the new token is still kept and then written to the file by phoneHome.
		this.activationData.setToken(response.getActivationToken());

		if (!StringUtils.isEmpty(requestStateTag) && !requestStateTag.equals(this.activationData.getStateTag())) {
			// The stateTag returned in the activation token must match the one sent in the request.
			this.updateStatus(ValidationResult.ValidationFailed, "", "stateTag mismatch, request stateTag = " + requestStateTag + ", response stag = " + this.activationData.getStateTag(), null);
			return;
		}

		if (this.isUserBased()) {
			this.sessionData.setToken(response.getSessionToken());
		}
		// This is the only place aboutToExpire is set, and nothing here clears it.
		if (this.isExpiresSoonResponse(response)) {
			this.aboutToExpire = true;
		}
		if (!this.validateLicense()) {
			return;
		}
		if (this.isExpiredResponse(response)) {
			this.updateStatus(ValidationResult.LicenseExpired, "", "", null);
		} else {
			this.updateStatus(ValidationResult.OK, "", "", null);
		}
		// Application data is cleared and the offline flag reset only on a successful, valid
		// response.
		this.getApplicationData().clear();
		this.offline = false;
	}

	@Override
	public ValidationResult getValidationResult() {
		this.readLock.lock();
		try {
			return this.validationResult;
		} finally {
			this.readLock.unlock();
		}
	}

	@Override
	public boolean isOk() {
		this.readLock.lock();
		try {
			return this.validationResult == ValidationResult.OK;
		} finally {
			this.readLock.unlock();
		}
	}

	@Override
	public boolean isSystemClockError() {
		this.readLock.lock();
		try {
			return this.validationResult == ValidationResult.SystemClockError;
		} finally {
			this.readLock.unlock();
		}
	}

	@Override
	public boolean isNodeLocked() {
		this.readLock.lock();
		try {
			if (this.getActivationData() == null) {
				return false;
			}
			return "NODE_LOCKED".equals(this.getActivationData().getActivationType());
		} finally {
			this.readLock.unlock();
		}
	}

	@Override
	public String getActivationToken() {
		this.readLock.lock();
		try {
			return this.activationData.getToken();
		} finally {
			this.readLock.unlock();
		}
	}

	@Override
	public String getSessionToken() {
		this.readLock.lock();
		try {
			if (this.sessionData == null) {
				return null;
			}
			return this.sessionData.getToken();
		} finally {
			this.readLock.unlock();
		}
	}

	private boolean isExpiredResponse(PhoneHomeResponse response) {
		// Expired if the server says so or the local expiry time has already passed.
		return "MSG_EXPIRED".equals(response.getMessageType()) || ISULActivation.isActivationExpired(this.activationData);
	}

	private boolean isExpiresSoonResponse(PhoneHomeResponse response) {
		return "MSG_EXPIRES_SOON".equals(response.getMessageType());
	}

	private void loadLicenseData() {
		JSONArray extra = this.config.getExtraJson();
		String activationData = this.config.getSectionValue(LicenseSection.eActivationData);
		String sessionData = this.config.getSectionValue(LicenseSection.eSessionData);
		String applicationData = this.config.getSectionValue(LicenseSection.eApplicationData);
		this.activationData = new ActivationData(activationData, extra);
		this.sessionData = new SessionData(sessionData, extra);
		this.applicationData = new ApplicationData(applicationData);
		this.configurationData = new ConfigurationData(applicationData);
	}

	private String readLicenseData(ActivationContext context, String licensePath) throws NoActivationDataException, AccessLicenseFileException {
		String licenseData = this.config.getFileStore().readFile(context, licensePath);
		if (StringUtils.isEmpty(licenseData)) {
			throw new NoActivationDataException();
		}
		return licenseData;
	}

	private void failWithTokenError(ISULTokenValidationResultCode code, String message, Throwable cause) {
		this.updateStatus(ValidationResult.ValidationFailed, code.name(), message, cause);
	}

	private void failWithToken(ISULTokenValidationResultCode code) {
		this.updateStatus(ValidationResult.ValidationFailed, code.name(), "", null);
	}

	private void failWithTokenMessage(ISULTokenValidationResultCode code, String message) {
		this.updateStatus(ValidationResult.ValidationFailed, code.name(), message, null);
	}

	/**
	 * A connection, server or internal failure keeps the previous result, so an OK license stays
	 * OK while offline, and records the error details. Any other result replaces the state.
	 */
	private void updateStatus(ValidationResult validationResult, String errorCode, String description, Throwable cause) {
		final long now = DateUtils.getCurrentTime();
		final long lastRefreshingTime = this.configurationData.getLastCheckTime();
		if (this.isConnectionFailure(validationResult)) {
			this.offline = true;
			this.errorCode = errorCode;
			this.description = description;
			this.cause = cause;
			// The result becomes SystemClockError if the clock reads earlier than the token's last
			// update or the last check, or if no check was ever recorded.
			if (now < this.activationData.getLastUpdateTime() || lastRefreshingTime <= 0 || now < lastRefreshingTime) {
				this.validationResult = ValidationResult.SystemClockError;
			}
		} else {
			this.validationResult = validationResult;
			this.errorCode = errorCode;
			this.description = description;
			this.cause = cause;

			if (this.shouldSetLastActivationStatus.get()) {
				if (this.isRecordable(validationResult)) {
					this.configurationData.setStatusCode(validationResult.getValue());
				}
				// The check time moves forward only, except that OK always stores now. With a last
				// check of 1000 and now 900, a failure leaves 1000, but OK writes 900.
				if (now > lastRefreshingTime || validationResult == ValidationResult.OK) {
					this.configurationData.setLastCheckTime(now);
				}
			}
		}
	}

	private boolean isConnectionFailure(ValidationResult validationResult) {
		return validationResult == ValidationResult.ConnectionError
				|| validationResult == ValidationResult.ServerError
				|| validationResult == ValidationResult.InternalError;
	}

	private boolean isRecordable(ValidationResult validationResult) {
		return validationResult == ValidationResult.OK
				|| validationResult == ValidationResult.LicenseExpired
				|| validationResult == ValidationResult.Deactivated
				|| validationResult == ValidationResult.ActivationNotFound;
	}


	@Override
	public boolean isOffline() {
		this.readLock.lock();
		try {
			return this.offline;
		} finally {
			this.readLock.unlock();
		}
	}

	@Override
	public boolean isDeactivated() {
		this.readLock.lock();
		try {
			return this.validationResult == ValidationResult.Deactivated
					|| this.validationResult == ValidationResult.ActivationNotFound;
		} finally {
			this.readLock.unlock();
		}
	}

	@Override
	public boolean isValidationFailed() {
		this.readLock.lock();
		try {
			return this.validationResult == ValidationResult.ValidationFailed;
		} finally {
			this.readLock.unlock();
		}
	}

	@Override
	public boolean isUserBased() {
		this.readLock.lock();
		try {
			if (this.getActivationData() == null) {
				return false;
			}
			return "USER_BASED".equals(this.getActivationData().getActivationType());
		} finally {
			this.readLock.unlock();
		}
	}

	private static boolean isActivationExpired(ActivationData activationData) {
		// Strictly earlier than now, in the units of DateUtils.getCurrentTime.
		return activationData.getExpiresAt() < DateUtils.getCurrentTime();
	}


	@Override
	public boolean isLicenseExpired() {
		this.readLock.lock();
		try {
			if (this.validationResult == ValidationResult.LicenseExpired) {
				return true;
			}
			return isActivationExpired(this.activationData);
		} finally {
			this.readLock.unlock();
		}
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	public SessionData getSessionData() {
		this.readLock.lock();
		try {
			return this.sessionData;
		} finally {
			this.readLock.unlock();
		}
	}

	public ActivationData getActivationData() {
		this.readLock.lock();
		try {
			return this.activationData;
		} finally {
			this.readLock.unlock();
		}
	}

	public ApplicationData getApplicationData() {
		this.readLock.lock();
		try {
			return this.applicationData;
		} finally {
			this.readLock.unlock();
		}
	}

	public ConfigurationData getConfigurationData() {
		this.readLock.lock();
		try {
			return this.configurationData;
		} finally {
			this.readLock.unlock();
		}
	}

	/**
	 * The values are applied in memory before validation. If validation fails they remain in
	 * memory, but the file is not written.
	 */
	public boolean saveActivationData(ActivationContext context, Map<String, String> map) {
		this.writeLock.lock();
		try {
			this.getApplicationData().setValues(new JSONObject(map));
			if (!this.validateLicense()) {
				return false;
			}
			this.config.getFileStore().writeFile(context, this.licensePath, this.serializeLicense());
			return true;
		} catch (Exception ex) {
			logger.error("Save current activation data to license file error: " + ex.getMessage(), ex);
			this.updateStatus(ValidationResult.ValidationFailed, "", ex.getMessage(), ex);
		} finally {
			this.writeLock.unlock();
		}
		return false;
	}

	/**
	 * An activation token with a valid type is required. A session token is required only for
	 * USER_BASED. A missing configuration or application-data section is tolerated here and then
	 * rejected by validateLicense. Malformed JSON throws JSONException to the caller.
	 */
	private boolean parseLicenseFile(String licenseText) {
		JSONObject jsonObject = new JSONObject(licenseText);
		if (jsonObject.has(ACTIVATION_KEY) && jsonObject.getJSONObject(ACTIVATION_KEY).has(TOKEN_KEY)) {
			this.activationData.setToken(jsonObject.getJSONObject(ACTIVATION_KEY).getString(TOKEN_KEY));
		} else {
			this.failWithToken(ISULTokenValidationResultCode.RequiredActivationToken);
			return false;
		}

		if (!validateActivationType(this.activationData.getActivationType())) {
			return false;
		}

		if (this.isUserBased()) {
			if (jsonObject.has(SESSION_KEY) && jsonObject.getJSONObject(SESSION_KEY).has(TOKEN_KEY)) {
				this.sessionData.setToken(jsonObject.getJSONObject(SESSION_KEY).getString(TOKEN_KEY));
			} else {
				this.failWithTokenMessage(ISULTokenValidationResultCode.InvalidSessionToken, "The session token is required for USER_BASED activation.");
				return false;
			}
		}

		if (jsonObject.has(CONFIGURATION_KEY) && jsonObject.getJSONObject(CONFIGURATION_KEY).has(TOKEN_KEY)) {
			this.configurationData.setToken(jsonObject.getJSONObject(CONFIGURATION_KEY).getString(TOKEN_KEY));
		} else {
			this.configurationData.setLastCheckTime(-1);
			logger.info("No initialize configurations");
		}

		if (jsonObject.has(APPLICATION_DATA_KEY) && jsonObject.getJSONObject(APPLICATION_DATA_KEY).has(TOKEN_KEY)) {
			this.applicationData.setToken(jsonObject.getJSONObject(APPLICATION_DATA_KEY).getString(TOKEN_KEY));
		} else {
			this.applicationData.clear();
			logger.info("No initialize application data");
		}

		return true;
	}

	private boolean validateActivationType(String activationType) {
		try {
			if ("USER_BASED".equals(activationType) || "NODE_LOCKED".equals(activationType)) {
				return true;
			}
			failWithTokenMessage(ISULTokenValidationResultCode.InvalidActivationType, "Invalid activation type (" + activationType + ")");
			return false;
		} catch (Exception ex) {
			failWithTokenMessage(ISULTokenValidationResultCode.InvalidActivationType, "Invalid activation type (" + activationType + "): " + ex.getMessage());
			return false;
		}
	}

	/**
	 * Checks run in order, and only the first failure is recorded. The configured product id must
	 * be non-null.
	 */
	private boolean validateLicense() {
		String configProductId = this.config.getProductId();
		String activationProductId = this.activationData.getProductId();

		if (!configProductId.equals(activationProductId)) {
			this.failWithTokenMessage(ISULTokenValidationResultCode.InvalidProduct, "The productId(" + activationProductId + ") in license is not matching with the current product(" + configProductId + ")");
			return false;
		}

		if (isUserBased()) {
			SessionData sessionData = this.getSessionData();
			ActivationData activationData = this.getActivationData();

			if (!sessionData.getSessionId().equals(activationData.getSessionId())) {
				this.failWithToken(ISULTokenValidationResultCode.InvalidSessionID);
				return false;
			}

			if (!sessionData.getUserId().equals(activationData.getUserId())) {
				this.failWithToken(ISULTokenValidationResultCode.InvalidUserID);
				return false;
			}
		}

		if (this.configurationData.isTokenEmpty()) {
			this.failWithToken(ISULTokenValidationResultCode.RequiredConfigurationToken);
			return false;
		}

		if (this.applicationData.isTokenEmpty()) {
			this.failWithToken(ISULTokenValidationResultCode.RequiredApplicationToken);
			return false;
		}

		return true;
	}

	/**
	 * Empty application and configuration tokens are left out, so reading the file back takes
	 * parseLicenseFile's missing-section branches.
	 */
	private String serializeLicense() {
		try {
			JSONObject jsonObject = new JSONObject();

			JSONObject activationJson = new JSONObject();
			activationJson.put(TOKEN_KEY, this.activationData.getToken());
			jsonObject.put(ACTIVATION_KEY, activationJson);

			if (isUserBased()) {
				JSONObject sessionJson = new JSONObject();
				sessionJson.put(TOKEN_KEY, this.sessionData.getToken());
				jsonObject.put(SESSION_KEY, sessionJson);
			}

			String applicationToken = this.applicationData.getToken();
			if (!StringUtils.isEmpty(applicationToken)) {
				JSONObject dataJson = new JSONObject();
				dataJson.put(TOKEN_KEY, applicationToken);
				jsonObject.put(APPLICATION_DATA_KEY, dataJson);
			}

			String configurationToken = this.configurationData.getToken();
			if (!StringUtils.isEmpty(configurationToken)) {
				JSONObject configurationJson = new JSONObject();
				configurationJson.put(TOKEN_KEY, configurationToken);
				jsonObject.put(CONFIGURATION_KEY, configurationJson);
			}

			return jsonObject.toString();
		} catch (Exception ex) {
			String message = "Serialize activation data to string error : " + ex.getMessage();
			logger.error(message, ex);
			throw new SerializeLicenseDataException(message, ex);
		}
	}

	@Override
	public String toString() {
		return "ISULActivation(config=" + this.config + ", licensePath=" + this.licensePath + ", lock=" + this.lock + ", readLock=" + this.readLock + ", writeLock=" + this.writeLock + ", status=" + this.getValidationResult() + ", errorCode=" + this.getErrorCode() + ", description=" + this.getErrorDescription() + ", cause=" + this.getCause() + ", isAboutToExpired=" + this.isAboutToExpire() + ", sessionData=" + this.getSessionData() + ", activationData=" + this.getActivationData() + ", applicationData=" + this.getApplicationData() + ", configurationData=" + this.getConfigurationData() + ", isOffline=" + this.isOffline() + ", lastRefreshingTimeNanoSeconds=" + this.lastRefreshingTimeNanos + ", shouldSetLastActivationStatus=" + this.shouldSetLastActivationStatus + ")";
	}

	public String getErrorCode() {
		return this.errorCode;
	}

	public String getErrorDescription() {
		return this.description;
	}

	public Throwable getCause() {
		return this.cause;
	}

	@Override
	public boolean isAboutToExpire() {
		return this.aboutToExpire;
	}

	@Override
	public ConfigurationDataView getConfigurationDataView() {
		return this.getConfigurationData();
	}

	@Override
	public ApplicationDataView getApplicationDataView() {
		return this.getApplicationData();
	}

	@Override
	public ActivationDataView getActivationDataView() {
		return this.getActivationData();
	}

	@Override
	public SessionDataView getSessionDataView() {
		return this.getSessionData();
	}
}
