package com.nordedex.isul.impl.gql;

import com.nordedex.isul.AppInfo;
import com.nordedex.isul.SystemInfo;

/**
 * Gateway for interaction with the ISUL server.
 */
public interface IsulGateway {

  /**
   * Phones home for an ISUL application.
   * @param eventName the event (reason) name;
   * @param activationToken activation token;
   * @param sessionToken session token;
   * @param appInfo application information;
   * @param systemInfo system information;
   * @param stateTag state tag.
   * @return the phone home response.
   */
  PhoneHomeResponse phoneHome(String eventName, String activationToken, String sessionToken, AppInfo appInfo, SystemInfo systemInfo, String stateTag);

  /**
   * Gets the deactivation status of a user.
   * @param activationToken activation token,
   * @param sessionToken session token.
   * @return the user's deactivation status.
   */
  GetUserDeactivationStatusResponse getUserDeactivationStatus(String activationToken, String sessionToken);

  /**
   * Revokes a user-based activation.
   * @param activationToken
   * @param sessionToken
   */
  RevokeUserActivationResponse revokeUserActivation(String activationToken, String sessionToken);

  /**
   * Revokes a node-locked activation.
   * @param activationToken
   */
  RevokeNodeActivationResponse revokeNodeActivation(String activationToken);
}
