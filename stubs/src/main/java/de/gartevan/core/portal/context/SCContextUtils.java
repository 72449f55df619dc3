// Stand-in for the portal's context helper: builds the SCContext from the IAM session kept in the HTTP session.
package de.gartevan.core.portal.context;

import de.gartevan.core.osgiutils.iface.RankingAwareServiceProvider;
import de.gartevan.core.usermanagement.iface.logic.LoginManager;
import de.gartevan.iam.iface.I_IAMService;
import de.gartevan.iam.iface.dmo.UserSessionDMO;
import de.gartevan.iam.iface.exception.IAMServiceException;
import de.gartevan.iam.iface.exception.PermissionException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.zkoss.util.Locales;

public final class SCContextUtils {

  private SCContextUtils() {
  }

  public static SCContext getOrInitializeSCContext(final HttpServletRequest request, final HttpServletResponse response) {
    final String sessionId = (String) request.getSession(true).getAttribute(LoginManager.IAM_SESSION_ATTRIBUTE);
    UserSessionDMO iamSession = null;
    if (sessionId != null) {
      try {
        iamSession = RankingAwareServiceProvider.of(I_IAMService.class).get().getUserSessionData(sessionId);
      } catch (final IAMServiceException | PermissionException e) {
        request.getSession().removeAttribute(LoginManager.IAM_SESSION_ATTRIBUTE);
      }
    }
    return new SCContext(iamSession, Locales.getCurrent().toString());
  }
}
