// Stand-in for the portal's ZK helpers: locales, the HTTP session, the logged-in account and modal windows.
package de.gartevan.dip.desktop.common.iface;

import de.gartevan.core.osgiutils.iface.RankingAwareServiceProvider;
import de.gartevan.core.usermanagement.iface.logic.LoginManager;
import de.gartevan.iam.iface.I_IAMService;
import de.gartevan.iam.iface.dmo.UserAccountDMO;
import de.gartevan.iam.iface.exception.IAMServiceException;
import de.gartevan.iam.iface.exception.PermissionException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zul.Window;

public final class ZkUtils {

  private ZkUtils() {
  }

  public static Locale getLocaleFromLanguageId(final String languageId) {
    return languageId == null ? Locale.getDefault() : Locale.forLanguageTag(languageId.replace('_', '-'));
  }

  public static void removeFromHttpSession(final String name) {
    httpSession().removeAttribute(name);
  }

  /** The account of the IAM session kept in the HTTP session, or null when nobody is logged in. */
  public static UserAccountDMO getAccountOfLoggedInUser() throws IAMServiceException, PermissionException {
    final String sessionId = (String) httpSession().getAttribute(LoginManager.IAM_SESSION_ATTRIBUTE);
    if (sessionId == null) {
      return null;
    }
    return RankingAwareServiceProvider.of(I_IAMService.class).get().getUserSessionData(sessionId).getAccount();
  }

  public static URL getResourceURL(final Class<?> type, final String path) {
    return type.getResource(path);
  }

  public static Component openModalWindow(final URL resource, final Component parent, final Map<String, Object> args)
      throws IOException {
    final Execution execution = Executions.getCurrent();
    try (Reader reader = new InputStreamReader(resource.openStream(), StandardCharsets.UTF_8)) {
      final Component window = execution.createComponentsDirectly(reader, "zul", parent, args);
      if (window instanceof Window) {
        ((Window) window).doModal();
      }
      return window;
    }
  }

  private static HttpSession httpSession() {
    return (HttpSession) Executions.getCurrent().getSession().getNativeSession();
  }
}
