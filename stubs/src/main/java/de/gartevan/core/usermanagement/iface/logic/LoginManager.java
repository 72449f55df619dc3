// Stand-in for the portal's login: checks the password with the IAM, keeps the IAM session in the HTTP session
// and tells every registered I_AccountLoggedInListener.
package de.gartevan.core.usermanagement.iface.logic;

import de.gartevan.core.osgiutils.iface.RankingAwareServiceProvider;
import de.gartevan.core.portal.context.SCContext;
import de.gartevan.iam.iface.I_AccountLoggedInListener;
import de.gartevan.iam.iface.I_IAMService;
import de.gartevan.iam.iface.auth.AuthenticationTicketHelper;
import de.gartevan.iam.iface.dmo.UserAccountDMO;
import de.gartevan.iam.iface.exception.IAMServiceException;
import de.gartevan.iam.iface.exception.PermissionException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginManager {

  public static final String IAM_SESSION_ATTRIBUTE = "iamSession";

  private final HttpServletRequest request;

  public LoginManager(final HttpServletRequest request, final HttpServletResponse response) {
    this.request = request;
  }

  public void doLogin(final String login, final String password) throws IAMServiceException, PermissionException {
    final I_IAMService iamService = RankingAwareServiceProvider.of(I_IAMService.class).get();
    final String sessionId = iamService.login(AuthenticationTicketHelper.newUserPasswordTicket(login, password));
    this.request.getSession(true).setAttribute(IAM_SESSION_ATTRIBUTE, sessionId);
    final UserAccountDMO account = iamService.getUserSessionData(sessionId).getAccount();
    for (final I_AccountLoggedInListener listener : RankingAwareServiceProvider.of(I_AccountLoggedInListener.class).getAll()) {
      listener.accountLoggedIn(account);
    }
  }

  public void doLogout(final SCContext scContext) {
    RankingAwareServiceProvider.of(I_IAMService.class).get().logout(scContext.getSessionId());
    this.request.getSession(true).removeAttribute(IAM_SESSION_ATTRIBUTE);
  }
}
