// Stand-in for the IAM's session data: the session id and its account.
package de.gartevan.iam.iface.dmo;

public class UserSessionDMO {

  private final String         sessionId;
  private final UserAccountDMO account;

  public UserSessionDMO(final String sessionId, final UserAccountDMO account) {
    this.sessionId = sessionId;
    this.account = account;
  }

  public String getSessionId() {
    return this.sessionId;
  }

  public UserAccountDMO getAccount() {
    return this.account;
  }

  public UserDMO getUser() {
    return this.account.getUser();
  }
}
