package com.nordedex.isul.impl.gql;

import com.nordedex.isul.AppInfo;
import com.nordedex.isul.SystemInfo;

/**
 * Gateway for interaction with the ISUL server.
 */
public interface IsulGateway {

  /**
   * Creates a session for an ISUL application.
   * @param licenseKey license key;
   * @param activationToken activation token;
   * @param userId user id;
   * @param appInfo application information;
   * @param systemInfo system information;
   * @param clientRequestId client request id.
   * @return the session response.
   */
  PhoneHomeResponse createSession(String licenseKey, String activationToken, String userId, AppInfo appInfo, SystemInfo systemInfo, String clientRequestId);

  /**
   * Gets the deactivation status of a user.
   * @param userId user id,
   * @param licenseKey license key.
   * @return the user's deactivation status.
   */
  GetUserDeactivationStatusResponse getUserDeactivationStatus(String userId, String licenseKey);

  /**
   * Gets license information.
   * @param productShortName
   * @param version
   */
  RevokeUserActivationResponse getLicenseInfo(String productShortName, String version);

  /**
   * Gets version information.
   * @param productShortName
   */
  RevokeNodeActivationResponse getVersionInfo(String productShortName);
}
