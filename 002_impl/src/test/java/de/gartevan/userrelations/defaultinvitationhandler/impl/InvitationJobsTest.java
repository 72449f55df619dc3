/*
 * Tests the default invitation handler on one shared in-memory host. The host is configured with
 * admin credentials, template user 2 and a contact language, and is started through the handler's
 * activator. Inviting an address creates a contact account, relations both ways between host and
 * contact, two mails, an account comment and a CSV line. The tests also check the error codes for
 * refused invitations, the rollback when sending the mail fails and canInvite under the invitation
 * settings. Further tests cover tracking of the first login, public ids for registration-form
 * accounts and conversion between identifiers and user ids.
 */
package de.gartevan.userrelations.defaultinvitationhandler.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.gartevan.core.portal.host.HostFixture;
import de.gartevan.core.portal.host.PortalHost;
import de.gartevan.core.registration.impl.logic.loader.AccountLoader;
import de.gartevan.core.usermanagement.iface.logic.LoginManager;
import de.gartevan.core.usermanagement.util.UserManagementUtils;
import de.gartevan.iam.iface.dmo.UserAccountDMO;
import de.gartevan.iam.iface.dmo.UserDMO;
import de.gartevan.iam.iface.exception.IAMServiceException;
import de.gartevan.userrelations.defaultinvitationhandler.impl.command.CommandData;
import de.gartevan.userrelations.defaultinvitationhandler.impl.command.CreatePublicIdCommand;
import de.gartevan.userrelations.defaultinvitationhandler.impl.util.IdUtil;
import de.gartevan.userrelations.invitationapi.iface.InvitationBF;
import de.gartevan.userrelations.invitationapi.iface.InvitationException;
import de.gartevan.userrelations.invitationsettings.iface.I_InvitationSettings;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InvitationJobsTest {

  private static PortalHost   host;
  private static InvitationBF invitation;

  @BeforeAll
  static void start() throws Exception {
    host = HostFixture.start("UserRelations.DefaultInvitationHandler.Admin.User", "admin",
        "UserRelations.DefaultInvitationHandler.Admin.Password", "admin1234",
        "UserRelations.DefaultInvitationHandler.Contact.TemplateUserId", "2",
        "UserRelations.DefaultInvitationHandler.Contact.Language", "en-GB");
    new Activator().start(host.getContext());
    invitation = host.getContext().getService(host.getContext().getServiceReference(InvitationBF.class));
  }

  @AfterAll
  static void stop() throws Exception {
    host.stop();
  }

  private static String mailsTo(final String address) throws Exception {
    return HostFixture.mailsTo(host, address);
  }

  @Test
  void inviteCreatesTheContactWithRelationsMailsAndComment() throws Exception {
    final String identifier = invitation.invite("UID:3", "kim.contact@example.org");

    final long id = IdUtil.convertToIamUserOid(identifier);
    assertEquals("UID:" + id, identifier);
    final String session = UserManagementUtils.loginAdmin(host.getIamService());
    final UserDMO contact = host.getIamService().getUserByLogin(session, "kim.contact@example.org");
    assertEquals(id, contact.getUserOID());
    assertEquals("kim.contact", contact.getFirstName());
    assertTrue(host.getIamService().isUserMemberOfGroup(id, 4), "template user's group copied");
    // The contact's only relation is the host, and the host's relations now include the contact.
    assertEquals(Collections.singleton("UID:3"), host.getRepository().getRelations(identifier));
    assertTrue(host.getRepository().getRelations("UID:3").contains(identifier));
    final String mails = mailsTo("kim.contact@example.org");
    assertTrue(mails.contains("subject template: de.gartevan.userrelations.defaultinvitationhandler.invitation.subject"));
    assertTrue(mails.contains("hostName: Dora Demo"));
    assertTrue(mails.contains("subject template: de.gartevan.userrelations.defaultinvitationhandler.password.subject"));
    assertEquals(List.of("kim.contact@example.org was invited by demo."), host.getIamService().getComments(id));
    assertTrue(host.getIamService().getAccountInformationCSV().stream().anyMatch(
        line -> line.contains("kim.contact@example.org;invitedByUser;Invited by UID: 3")));
  }

  @Test
  void inviteRefusesAnExistingMemberAnInvalidAddressAndAnUnknownHost() throws Exception {
    invitation.invite("UID:3", "twice@example.org");
    // A second invitation of the same address fails with code 4, an invalid address with code 0
    // and an unknown host with code 1.
    assertEquals(4, assertThrows(InvitationException.class,
        () -> invitation.invite("UID:3", "twice@example.org")).getErrorCode());
    assertFalse(invitation.isValidContact("no address"));
    assertEquals(0, assertThrows(InvitationException.class,
        () -> invitation.invite("UID:3", "no address")).getErrorCode());
    assertEquals(1, assertThrows(InvitationException.class,
        () -> invitation.invite("UID:999", "sam@example.org")).getErrorCode());
  }

  @Test
  void aFailingMailRollsBackAccountAndRelations() throws Exception {
    final int relationsBefore = host.getRepository().getRelations("UID:3").size();
    final File outbox = host.getOutbox();
    // Moves the outbox folder aside and puts a plain file at its path, so writing the invitation
    // mail fails; finally deletes the file and moves the folder back.
    Files.createDirectories(outbox.toPath());
    final File moved = new File(outbox.getPath() + ".moved");
    assertTrue(outbox.renameTo(moved));
    Files.writeString(outbox.toPath(), "not a folder");
    try {
      // A failed mail gives code 2.
      assertEquals(2, assertThrows(InvitationException.class,
          () -> invitation.invite("UID:3", "lost.contact@example.org")).getErrorCode());
    } finally {
      Files.delete(outbox.toPath());
      assertTrue(moved.renameTo(outbox));
    }
    final String session = UserManagementUtils.loginAdmin(host.getIamService());
    // After the failure the contact's login is unknown to the IAM (error code 1), and the host has
    // as many relations as before, so account and relations were rolled back.
    assertEquals(1, assertThrows(IAMServiceException.class,
        () -> host.getIamService().getUserByLogin(session, "lost.contact@example.org")).getErrorCode());
    assertEquals(relationsBefore, host.getRepository().getRelations("UID:3").size());
  }

  @Test
  void canInviteFollowsTheLimitAndThePermittedGroups() throws Exception {
    final I_InvitationSettings settings = host.getContext().getService(
        host.getContext().getServiceReference(I_InvitationSettings.class));
    assertTrue(invitation.canInvite("UID:2"));
    // Limits invitations to members of group 6: user 3 may still invite, user 2 may not, and an
    // invitation by user 2 fails with code 5.
    settings.setInvitationLimited("admin", true);
    settings.setPermittedGroupIds("admin", Arrays.asList(6L));
    try {
      assertTrue(invitation.canInvite("UID:3"));
      assertFalse(invitation.canInvite("UID:2"));
      assertEquals(5, assertThrows(InvitationException.class,
          () -> invitation.invite("UID:2", "nobody@example.org")).getErrorCode());
    } finally {
      // Only the limit flag is reset; the permitted group list stays at 6.
      settings.setInvitationLimited("admin", false);
    }
    assertFalse(invitation.canInvite(null));
  }

  @Test
  void onlyTheFirstLoginOfAnInvitedUserIsTracked() throws Exception {
    invitation.invite("UID:3", "lee.login@example.org");
    // Takes the generated password from the mail line that starts with "password: ".
    final String password = Arrays.stream(mailsTo("lee.login@example.org").split("\n"))
        .filter(line -> line.startsWith("password: ")).map(line -> line.substring("password: ".length()))
        .collect(Collectors.joining());
    final StringWriter tracking = new StringWriter();
    // The pattern "%m%n" writes only the message, one per line, so the regex below can match whole
    // tracking lines.
    Logger.getLogger("usertracking").addAppender(new WriterAppender(new PatternLayout("%m%n"), tracking));
    final HttpServletRequest request = (HttpServletRequest) HostFixture.fakeExecution().getNativeRequest();

    // Logs in twice with the same request. The regex allows exactly one tracking line, so only the
    // first login of an invited user is recorded.
    new LoginManager(request, null).doLogin("lee.login@example.org", password);
    new LoginManager(request, null).doLogin("lee.login@example.org", password);

    assertTrue(tracking.toString().matches("(?s)\\d+,nosessionid,Registration,Login,Invitation mail\\s*"),
        tracking.toString());
  }

  @Test
  void theAccountLoaderFindsThePublicIdOfCreatePublicIdCommand() throws Exception {
    final String session = UserManagementUtils.loginAdmin(host.getIamService());
    final long id = host.getIamService().createAccount(session, "form@example.org", false, -1);
    final UserAccountDMO account = host.getIamService().getAccountById(session, id);
    // The type is set to RegistrationForm before the command runs; this is the type the
    // registration service requires to complete a form account.
    account.setType("RegistrationForm");
    final CommandData data = new CommandData();
    data.setContactAccount(account);

    final String publicId = new CreatePublicIdCommand(host.getIamService(), session).execute(data)
        .getPublicContactId();

    // The public id has 25 letters or digits followed by at least one more character.
    assertTrue(publicId.matches("[A-Za-z0-9]{25}.+"), publicId);
    final AccountLoader loader = new AccountLoader(host.getIamService());
    // The loader finds the account by its exact public id. An id with a character appended, or a
    // map without "id", gives null.
    assertEquals(account, loader.load(Map.of("id", new String[] { publicId })));
    assertNull(loader.load(Map.of("id", new String[] { publicId + "x" })));
    assertNull(loader.load(Map.of()));
  }

  @Test
  void idUtilConvertsBothWays() {
    assertEquals("UID:42", IdUtil.convertToIdentifier(42));
    assertEquals(42, IdUtil.convertToIamUserOid("UID:42"));
    // A bare number is accepted as well as the "UID:" form. Any other prefix fails with a
    // NumberFormatException.
    assertEquals(42, IdUtil.convertToIamUserOid("42"));
    assertThrows(NumberFormatException.class, () -> IdUtil.convertToIamUserOid("user42"));
  }
}
