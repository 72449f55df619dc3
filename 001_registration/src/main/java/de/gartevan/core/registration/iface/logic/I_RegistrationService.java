package de.gartevan.core.registration.iface.logic;

import de.gartevan.core.portal.context.SCContext;
import de.gartevan.iam.iface.dmo.UserAccountDMO;

/**
 * Registers new users: creates their account, joins the default groups, sends the mails and the registration event.
 */
public interface I_RegistrationService {

  UserAccountDMO registerUser(SCContext scContext, String forename, String surname, String login, String mail)
      throws Exception;

  /**
   * Completes the given account, which must be of the account type "RegistrationForm".
   */
  UserAccountDMO registerUser(SCContext scContext, String forename, String surname, String login, String mail,
      UserAccountDMO account) throws Exception;
}
