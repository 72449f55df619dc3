// Stand-in for the portal's request context: the IAM session of the logged-in account and the active locale.
package de.gartevan.core.portal.context;

import de.gartevan.iam.iface.dmo.UserSessionDMO;

public class SCContext {

  private final UserSessionDMO iamSession;
  private final String         activeLocaleKey;

  public SCContext(final UserSessionDMO iamSession, final String activeLocaleKey) {
    this.iamSession = iamSession;
    this.activeLocaleKey = activeLocaleKey;
  }

  public String getSessionId() {
    return this.iamSession == null ? null : this.iamSession.getSessionId();
  }

  public UserSessionDMO getIamSession() {
    return this.iamSession;
  }

  public String getActiveLocaleKey() {
    return this.activeLocaleKey;
  }
}
