// Stand-in for the portal's user management helper: saves and releases accounts with the configured
// administrator; a new account awaits its release, and the configured user limit (Portal.UserLimit) is enforced on it.
package de.gartevan.core.usermanagement.util;

import de.gartevan.common.configuration.OsgiConfiguration;
import de.gartevan.core.osgiutils.iface.RankingAwareServiceProvider;
import de.gartevan.core.portal.context.SCContext;
import de.gartevan.dip.desktop.exception.UserLimitReachedException;
import de.gartevan.iam.iface.I_IAMService;
import de.gartevan.iam.iface.auth.AuthenticationTicketHelper;
import de.gartevan.iam.iface.dmo.SearchConditionDMO;
import de.gartevan.iam.iface.dmo.UserAccountDMO;
import de.gartevan.iam.iface.dmo.UserDMO;
import de.gartevan.iam.iface.exception.IAMServiceException;
import de.gartevan.iam.iface.exception.PermissionException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.osgi.framework.FrameworkUtil;

public class UserManagementUtils {

  private static final Logger log = Logger.getLogger(UserManagementUtils.class);

  /** Works with the configured administrator, whoever the context's user is. */
  public UserManagementUtils(final SCContext scContext) {
    super();
  }

  /** Creates the account when userOid is below 0, else updates it. */
  public void saveAccount(final UserAccountDMO account, final long userOid)
      throws IAMServiceException, PermissionException, UserLimitReachedException {
    final I_IAMService iamService = RankingAwareServiceProvider.of(I_IAMService.class).get();
    final String sessionId = loginAdmin(iamService);
    try {
      if (userOid < 0) {
        final int userLimit = configuration().get("Portal.UserLimit", Integer.MAX_VALUE);
        if (iamService.searchAccounts(sessionId, new SearchConditionDMO()).getUsers().length >= userLimit) {
          throw new UserLimitReachedException("User limit of " + userLimit + " reached");
        }
        account.getUser().setUserOID(
            iamService.createAccount(sessionId, account.getUser().getLogin2(), account.isLinkedWithLDAP(), -1));
        account.setReleased(false);
      }
      iamService.updateAccount(sessionId, account);
    } finally {
      logout(iamService, sessionId);
    }
  }

  /** Sets the released flag of the account to release; the other flags ask for mails the project never wants. */
  public void releaseUser(final boolean sendReleaseMail, final String mailFrom, final UserAccountDMO account,
      final boolean generatePassword, final String password, final boolean release, final boolean notifyAdmins)
      throws IAMServiceException, PermissionException, UserLimitReachedException {
    account.setReleased(release);
    this.saveAccount(account, account.getUser().getUserOID());
  }

  public static String loginAdmin(final I_IAMService iamService) {
    final OsgiConfiguration config = configuration();
    try {
      return iamService.login(AuthenticationTicketHelper.newUserPasswordTicket(config.get("Portal.Admin.Login"),
          config.get("Portal.Admin.Password")));
    } catch (final PermissionException e) {
      log.fatal("Administrator login failed", e);
      return null;
    }
  }

  public static void logout(final I_IAMService iamService, final String sessionId) {
    iamService.logout(sessionId);
  }

  public static String createDisplayName(final UserDMO user) {
    final String name = StringUtils.trimToEmpty(StringUtils.defaultString(user.getFirstName()) + " "
        + StringUtils.defaultString(user.getLastName()));
    return name.isEmpty() ? user.getLogin2() : name;
  }

  private static OsgiConfiguration configuration() {
    return new OsgiConfiguration(FrameworkUtil.getBundle(UserManagementUtils.class).getBundleContext());
  }
}
