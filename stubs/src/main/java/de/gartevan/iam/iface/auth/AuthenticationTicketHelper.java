// Stand-in for the IAM's ticket helper.
package de.gartevan.iam.iface.auth;

import de.gartevan.iam.iface.dmo.AuthenticationTicketDMO;

public final class AuthenticationTicketHelper {

  private AuthenticationTicketHelper() {
  }

  public static AuthenticationTicketDMO newUserPasswordTicket(final String login, final String password) {
    return new AuthenticationTicketDMO(login, password);
  }
}
