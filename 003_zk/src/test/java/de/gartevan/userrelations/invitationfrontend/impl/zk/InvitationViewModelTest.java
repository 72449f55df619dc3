/*
 * Runs the invitation dialog's view model and menu entry against one embedded portal host that all
 * tests share; it is started once with invitation limits and stopped at the end. Each test fakes a
 * ZK execution whose HTTP session holds a fresh IAM login. It then builds the view model the way
 * ZK would, injecting its services and context before calling init. The tests check the
 * validator's messages, that an invitation creates the contact's account and sends its mail, and
 * that only a user who may invite gets the dialog. Because the host is shared, accounts that one
 * test creates stay in place for the others.
 */
package de.gartevan.userrelations.invitationfrontend.impl.zk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import de.gartevan.core.portal.binder.InjectingBinder;
import de.gartevan.core.portal.host.HostFixture;
import de.gartevan.core.portal.host.PortalHost;
import de.gartevan.core.portal.validation.BasicValidator;
import de.gartevan.core.usermanagement.util.UserManagementUtils;
import de.gartevan.core.webheader.iface.zk.I_MenuEntry;
import de.gartevan.iam.iface.auth.AuthenticationTicketHelper;
import de.gartevan.userrelations.invitationfrontend.impl.Activator;
import de.gartevan.userrelations.invitationfrontend.impl.view.formdata.InvitationFormData;

import java.io.Reader;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zkoss.util.Locales;
import org.zkoss.zk.ui.Execution;

class InvitationViewModelTest {

  private static PortalHost host;

  @BeforeAll
  static void start() throws Exception {
    // The host reads these as framework properties. Invitations are limited to group id 6 and may
    // last at most 10 days, that is 864,000,000 ms, which the validity checks below rely on.
    host = HostFixture.start("UserRelations.DefaultInvitationHandler.Admin.User", "admin",
        "UserRelations.DefaultInvitationHandler.Admin.Password", "admin1234",
        "UserRelations.DefaultInvitationHandler.Contact.TemplateUserId", "2",
        "UserRelations.InvitationSettings.Limited", "true", "UserRelations.InvitationSettings.PermittedGroupIds", "6",
        "UserRelations.InvitationSettings.MaxValidityInterval", String.valueOf(TimeUnit.DAYS.toMillis(10)));
    new de.gartevan.userrelations.defaultinvitationhandler.impl.Activator().start(host.getContext());
    new Activator().start(host.getContext());
  }

  @AfterAll
  static void stop() throws Exception {
    host.stop();
  }

  @BeforeEach
  void english() {
    // The asserted messages are English texts, so each test sets the thread's ZK locale before it
    // runs.
    Locales.setThreadLocal(Locale.ENGLISH);
  }

  /**
   * Logs in through the host's IAM and stores the returned session under "iamSession" in the fake
   * request's HTTP session, where the injected context looks for it. The execution is returned so
   * that tests can verify what was sent to the client.
   */
  private static Execution loggedIn(final String login, final String password) throws Exception {
    final Execution execution = HostFixture.fakeExecution();
    ((HttpServletRequest) execution.getNativeRequest()).getSession().setAttribute("iamSession",
        host.getIamService().login(AuthenticationTicketHelper.newUserPasswordTicket(login, password)));
    return execution;
  }

  /**
   * Injection runs before init, the same order InjectingBinder.init keeps. The context comes from
   * the current execution, so a test logs in first.
   */
  private static InvitationVM openDialog() {
    final InvitationVM vm = new InvitationVM();
    InjectingBinder.inject(vm);
    vm.init();
    return vm;
  }

  @Test
  void theValidatorChecksValidityAndAddress() throws Exception {
    loggedIn("demo", "demo1234");
    // validate(key, value) runs one field's rules directly and returns the first message, so
    // neither a form nor a command is needed.
    final BasicValidator validator = (BasicValidator) openDialog().getValidator();
    final long day = TimeUnit.DAYS.toMillis(1);
    // validTo is required, so null fails before any date rule applies.
    assertEquals("Please fill in this field.", validator.validate("validTo", null));
    assertEquals("The invitation cannot end in the past.", validator.validate("validTo", new Date(System.currentTimeMillis() - day)));
    // 11 days lies past the 10-day maximum. Only the start of the message is checked, because the
    // rest names a date that moves with the clock.
    assertTrue(validator.validate("validTo", new Date(System.currentTimeMillis() + 11 * day))
        .startsWith("The invitation can be valid until "));
    // One day ahead is inside the range, so there is no message.
    assertNull(validator.validate("validTo", new Date(System.currentTimeMillis() + day)));
    // A plus part in the local name is accepted.
    assertNull(validator.validate("mail", "kim+news@example.org"));
    assertEquals("Please enter a valid e-mail address.", validator.validate("mail", "kim@"));
    // 2001 characters is one over the 2000 limit.
    assertEquals("At most 2000 characters, please.", validator.validate("message", "x".repeat(2001)));
  }

  @Test
  void inviteReachesTheInvitationServiceAndWarnsOfAMember() throws Exception {
    final Execution execution = loggedIn("demo", "demo1234");
    final InvitationVM vm = openDialog();
    final InvitationFormData form = vm.getInvitationFormData();
    form.setFirstName("Kim");
    form.setLastName("Contact");
    form.setMail("kim@example.org");
    form.setValidTo(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(5)));
    form.setMessage("Welcome");

    // This is the first invitation to an address that has no account yet.
    vm.invite();

    // The check reads the IAM as the administrator.
    final String session = UserManagementUtils.loginAdmin(host.getIamService());
    assertEquals("Kim", host.getIamService().getUserByLogin(session, "kim@example.org").getFirstName());
    assertTrue(HostFixture.mailsTo(host, "kim@example.org").contains("message: Welcome"));
    // No client response means that no warning was shown.
    verify(execution, never()).addAuResponse(any());

    // The same form now names an existing member, which the view model reports to the client as a
    // warning.
    vm.invite();

    verify(execution).addAuResponse(argThat(response -> Arrays.toString(response.getRawData())
        .contains("This contact is already a member.")));
  }

  @Test
  void theMenuEntryOpensTheDialogOnlyForAUserWhoMayInvite() throws Exception {
    // The frontend's activator registered the menu entry as an OSGi service.
    final I_MenuEntry entry = host.getContext().getService(host.getContext().getServiceReference(I_MenuEntry.class));
    assertEquals("Invite", entry.getName());
    final Execution mayInvite = loggedIn("demo", "demo1234");
    // The listener is called the way the menu would call it, with a null event.
    entry.getActionListener().onEvent(null);
    // For demo, the dialog's zul page is created from a reader.
    verify(mayInvite).createComponentsDirectly(any(Reader.class), eq("zul"), isNull(), any());
    // Ids follow the host's seed: 3 is demo and 1 is the administrator.
    assertTrue(((MenuEntry) entry).isActive(3));

    final Execution mayNot = loggedIn("admin", "admin1234");
    entry.getActionListener().onEvent(null);
    // The administrator may not invite, so no dialog is created.
    verify(mayNot, never()).createComponentsDirectly(any(Reader.class), any(), any(), any());
    assertFalse(((MenuEntry) entry).isActive(1));
  }
}
