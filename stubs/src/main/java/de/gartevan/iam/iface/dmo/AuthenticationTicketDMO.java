// Stand-in for the IAM's login ticket: login and password.
package de.gartevan.iam.iface.dmo;

public class AuthenticationTicketDMO {

  private final String login;
  private final String password;

  public AuthenticationTicketDMO(final String login, final String password) {
    this.login = login;
    this.password = password;
  }

  public String getLogin() {
    return this.login;
  }

  public String getPassword() {
    return this.password;
  }
}
