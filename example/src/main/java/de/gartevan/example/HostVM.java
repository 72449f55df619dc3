/*
 * Backs the ZK host pages. init sends any request outside Login.zul that has no session id to the
 * login page. login and logout go through LoginManager with the native servlet request and
 * response. The header lists every registered I_MenuEntry and forwards clicks to that entry's
 * action listener. save broadcasts saveApplicationSettings with this object as callback, so the
 * outcome comes back through success or error.
 */
package de.gartevan.example;

import de.gartevan.common.configuration.page.I_ConfigurationPageCallback;
import de.gartevan.core.osgiutils.iface.RankingAwareServiceProvider;
import de.gartevan.core.portal.context.SCContext;
import de.gartevan.core.portal.context.SCContextUtils;
import de.gartevan.core.usermanagement.iface.logic.LoginManager;
import de.gartevan.core.webheader.iface.zk.I_MenuEntry;
import de.gartevan.iam.iface.dmo.UserSessionDMO;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.zkoss.bind.BindUtils;
import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.ContextParam;
import org.zkoss.bind.annotation.ContextType;
import org.zkoss.bind.annotation.Init;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.util.Clients;

/**
 * The host pages' part of the portal: login, the header with the registered menu entries, logout and the settings
 * page's save button.
 */
public class HostVM implements I_ConfigurationPageCallback {

  private static final Logger log = Logger.getLogger(HostVM.class);

  private String login;
  private String password;

  @Init
  public void init() {
    // The path check keeps Login.zul from redirecting to itself when no session exists.
    if (!Executions.getCurrent().getDesktop().getRequestPath().endsWith("/Login.zul") && scContext().getSessionId() == null) {
      Executions.sendRedirect("/Login.zul");
    }
  }

  @Command
  public void login() {
    final Execution execution = Executions.getCurrent();
    try {
      new LoginManager((HttpServletRequest) execution.getNativeRequest(),
          (HttpServletResponse) execution.getNativeResponse()).doLogin(this.login, this.password);
      Executions.sendRedirect("/Drive.zul");
    } catch (final Exception e) {
      log.info("Login of " + this.login + " refused: " + e.getMessage());
      Clients.showNotification("Login failed: " + e.getMessage(), Clients.NOTIFICATION_TYPE_ERROR, null, null, 5000);
    }
  }

  @Command
  public void logout() {
    final Execution execution = Executions.getCurrent();
    new LoginManager((HttpServletRequest) execution.getNativeRequest(),
        (HttpServletResponse) execution.getNativeResponse()).doLogout(scContext());
    Executions.sendRedirect("/Login.zul");
  }

  @Command
  public void menu(@BindingParam("entry") final I_MenuEntry entry,
      @ContextParam(ContextType.TRIGGER_EVENT) final Event event) throws Exception {
    // Runs the entry's own listener with the event that triggered the command, so each entry
    // decides what its click does.
    entry.getActionListener().onEvent(event);
  }

  @Command
  public void save() {
    // The callback entry in the map is this view model, whose success and error methods show the
    // result to the user.
    BindUtils.postGlobalCommand(null, null, "saveApplicationSettings", Collections.singletonMap("callback", this));
  }

  @Override
  public void success() {
    Clients.showNotification("The settings have been saved.");
  }

  @Override
  public void error() {
    Clients.showNotification("The settings could not be saved.", Clients.NOTIFICATION_TYPE_ERROR, null, null, 5000);
  }

  public List<I_MenuEntry> getMenuEntries() {
    return RankingAwareServiceProvider.of(I_MenuEntry.class).getAll();
  }

  public String getUserName() {
    final UserSessionDMO iamSession = scContext().getIamSession();
    // Null when there is no IAM session, for instance before login.
    return iamSession == null ? null : iamSession.getUser().getLogin2();
  }

  /**
   * Gets or creates the SCContext from the current execution's native request and response, so it
   * works only inside a ZK execution.
   */
  private static SCContext scContext() {
    final Execution execution = Executions.getCurrent();
    return SCContextUtils.getOrInitializeSCContext((HttpServletRequest) execution.getNativeRequest(),
        (HttpServletResponse) execution.getNativeResponse());
  }

  public String getLogin() {
    return this.login;
  }

  public void setLogin(final String login) {
    this.login = login;
  }

  public String getPassword() {
    return this.password;
  }

  public void setPassword(final String password) {
    this.password = password;
  }
}
