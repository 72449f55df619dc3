/*
 * Tests the registration bundle against one in-memory portal host, which is started once with
 * registration settings as configuration and then shared by every test. The activator is started
 * before the service lookup, and a handler on the registration event topic records each user id it
 * receives. The tests register users through the service and check the account, its groups, the
 * mails and the event. Other tests cover settings defaults in the key-value store, the input
 * rules, the stored id lists and the chosenbox search models. Tests that change stored settings
 * put the old values back, because later tests read the same store.
 */
package de.gartevan.core.registration.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.gartevan.common.configuration.OsgiConfiguration;
import de.gartevan.core.keyvaluestore.iface.KeyValueStoreBF;
import de.gartevan.core.portal.context.SCContext;
import de.gartevan.core.portal.host.HostFixture;
import de.gartevan.core.portal.host.PortalHost;
import de.gartevan.core.registration.iface.logic.I_RegistrationService;
import de.gartevan.core.registration.impl.constraint.DefaultValidityIntboxConstraint;
import de.gartevan.core.registration.impl.logic.IdUtil;
import de.gartevan.core.registration.impl.logic.RegistrationSettingsInitializer;
import de.gartevan.core.registration.impl.logic.loader.AccountLoader;
import de.gartevan.core.registration.impl.view.UniqueLoginRule;
import de.gartevan.core.registration.impl.view.ValidEmailAddressRule;
import de.gartevan.core.registration.impl.view.ValidUsernameRule;
import de.gartevan.core.registration.impl.view.zk.GroupSearchListModel;
import de.gartevan.core.registration.impl.view.zk.UserListModel;
import de.gartevan.core.usermanagement.util.UserManagementUtils;
import de.gartevan.iam.iface.MemoryIAMService;
import de.gartevan.iam.iface.dmo.UserAccountDMO;
import de.gartevan.iam.iface.dmo.UserDMO;
import de.gartevan.iam.iface.dmo.UserGroupDMO;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.zkoss.util.Locales;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.ListModel;

class RegistrationJobsTest {

  /**
   * A context with no session and the language "en"; every service call in this class runs without
   * a logged-in user.
   */
  private static final SCContext NO_SESSION = new SCContext(null, "en");

  private static PortalHost            host;
  private static I_RegistrationService registration;
  /**
   * Collects the userId of every registration event from every test, so a test can only check that
   * its own id is present, not the size of the list.
   */
  private static final List<Object>    registeredUserIds = new ArrayList<>();

  @BeforeAll
  static void start() throws Exception {
    // Arguments are alternating key and value pairs. Default group 5, users to notify 1 and a
    // validity of 30 days are what the registration tests below assert; "/users/" is the prefix
    // the notification deeplink puts before the new user id.
    host = HostFixture.start("Core.Registration.MailFrom", "portal@example.org",
        "Core.Registration.UserDeeplink", "/users/", "Core.Registration.DefaultGroups", "5",
        "Core.Registration.UsersToNotify", "1", "Core.Registration.Validity.Default", "30");
    // The registration service is looked up only after the activator has started, so the reference
    // below can resolve.
    new Activator().start(host.getContext());
    registration = host.getContext().getService(host.getContext().getServiceReference(I_RegistrationService.class));
    // Filters the handler to the registration topic, so events on other topics do not add to the
    // list.
    final Hashtable<String, Object> topic = new Hashtable<>(Map.of(EventConstants.EVENT_TOPIC, "calva/account/registration"));
    host.getContext().registerService(EventHandler.class, event -> registeredUserIds.add(event.getProperty("userId")),
        topic);
  }

  @AfterAll
  static void stop() throws Exception {
    host.stop();
  }

  @BeforeEach
  void english() {
    // Sets the thread-local locale before each test, because the rule messages asserted below are
    // English texts.
    Locales.setThreadLocal(Locale.ENGLISH);
  }

  private static String mailsTo(final String address) throws Exception {
    return HostFixture.mailsTo(host, address);
  }

  @Test
  void registerCreatesTheAccountWithGroupsMailsAndEvent() throws Exception {
    // Taken before the call, so the saved validFrom must be at or after it.
    final long before = System.currentTimeMillis();
    final UserAccountDMO account = registration.registerUser(NO_SESSION, "Pat", "Plain", "pat", "pat@example.org");

    final long id = account.getUser().getUserOID();
    final MemoryIAMService iam = host.getIamService();
    final String session = UserManagementUtils.loginAdmin(iam);
    final UserAccountDMO saved = iam.getAccountById(session, id);
    assertEquals("pat", iam.getUserByLogin(session, "pat").getLogin2());
    // The context asked for "en", yet the stored language is "en_GB".
    assertEquals("en_GB", saved.getUser().getLanguageId());
    assertTrue(saved.getValidFrom() >= before);
    // One hour is added before truncating to whole days. Example: a span of 30 days minus one
    // hour, as a daylight-saving change can produce, is 29 days after truncation but 30 with the
    // hour added.
    assertEquals(30, TimeUnit.MILLISECONDS.toDays(saved.getValidTo() - saved.getValidFrom() + 3_600_000));
    // Without the automatic_release flag a new account stays unreleased.
    assertFalse(saved.isReleased());
    assertTrue(iam.isUserMemberOfGroup(id, 5));
    assertTrue(mailsTo("pat@example.org").contains("subject template: de.gartevan.core.web.account.registration.subject"));
    // The admin notification goes to the address checked here, and its deeplink is the configured
    // prefix followed by the new user id.
    final String notification = mailsTo("admin@example.org");
    assertTrue(notification.contains("subject template: de.gartevan.core.registration.admin_notification.subject"));
    assertTrue(notification.contains("deeplink: /users/" + id));
    assertTrue(registeredUserIds.contains(id));
  }

  @Test
  void registerWithAutomaticReleaseReleasesTheAccount() throws Exception {
    // The flag is switched on only for this test; the finally block switches it off, because the
    // other tests share this store.
    host.getStore().set("core.registration", "automatic_release", true);
    try {
      final UserAccountDMO account = registration.registerUser(NO_SESSION, "Ann", "Auto", "ann", "ann@example.org");
      assertTrue(account.isReleased());
      assertTrue(mailsTo("ann@example.org").contains("autoRelease: true"));
    } finally {
      host.getStore().set("core.registration", "automatic_release", false);
    }
  }

  @Test
  void registerCompletesOnlyARegistrationFormAccount() throws Exception {
    final MemoryIAMService iam = host.getIamService();
    // The loader takes a request-style parameter map and looks up the fixture's registration-form
    // account by its public id.
    final UserAccountDMO form = new AccountLoader(iam).load(Map.of("id", new String[] { PortalHost.REGISTRATION_FORM_PUBLIC_ID }));

    final UserAccountDMO account = registration.registerUser(NO_SESSION, "Fay", "Form", "fay", "fay@example.org", form);

    // Completing a form account keeps that account's user id (7) instead of creating a new user.
    assertEquals(7, account.getUser().getUserOID());
    final String session = UserManagementUtils.loginAdmin(iam);
    assertEquals(7, iam.getUserByLogin(session, "fay").getUserOID());
    assertTrue(iam.isUserMemberOfGroup(7, 5));
    final UserAccountDMO regular = iam.getAccountById(session, 3);
    final Exception refused = assertThrows(Exception.class,
        () -> registration.registerUser(NO_SESSION, "Rex", "Regular", "rex", "rex@example.org", regular));
    assertEquals("Invalid account type (must be RegistrationForm): RegularUser", refused.getMessage());
    assertEquals("demo", iam.getAccountById(session, 3).getUser().getLogin2());
  }

  @Test
  void settingsDefaultsComeFromTheConfigurationAndNeverOverwriteStoredValues() throws Exception {
    final KeyValueStoreBF store = host.getStore();
    // These values were filled in at startup from the configuration: validity 30 days and the
    // default groups as the string "5".
    assertEquals(30, store.get("core.registration", "user.validity"));
    assertEquals(true, store.get("core.registration", "registration.enabled"));
    assertEquals("5", store.get("core.registration", "default_groups"));
    assertEquals("Start", store.get("core.registration", "button.value.de"));
    // A stored 7 and a stored null are set up; after init the 7 is kept and the null is filled
    // with true, so null counts as a missing value.
    store.set("core.registration", "user.validity", 7);
    store.set("core.registration", "registration.enabled", null);

    final RegistrationSettingsInitializer initializer = new RegistrationSettingsInitializer();
    initializer.setStore(store);
    initializer.setConfig(new OsgiConfiguration(host.getContext()));
    initializer.init();

    assertEquals(7, store.get("core.registration", "user.validity"));
    assertEquals(true, store.get("core.registration", "registration.enabled"));
    // Restores the validity of 30, which the first registration test expects.
    store.set("core.registration", "user.validity", 30);
  }

  @Test
  void usernameAndMailRules() {
    final ValidUsernameRule username = new ValidUsernameRule();
    // Dots, hyphens, underscores and "@" all pass; the blank in "anna b" does not.
    assertNull(username.validate("anna.b-c_d@x"));
    assertEquals("Only letters, digits and -, _ . are allowed.", username.validate("anna b"));
    // A value that is not a string still yields an error message.
    assertNotNull(username.validate(42));
    final ValidEmailAddressRule mail = new ValidEmailAddressRule();
    assertNull(mail.validate("anna@example.org"));
    assertEquals("Please enter a valid e-mail address.", mail.validate("anna@"));
    assertNotNull(mail.validate("anna+tag@example.org"), "valid address with a character the rule refuses");
    assertNotNull(mail.validate(null));
  }

  @Test
  void uniqueLoginRuleAsksTheIam() {
    // The second argument is the message key; "demo" is a login that exists in the fixture.
    final UniqueLoginRule rule = new UniqueLoginRule(host.getIamService(), "core.registration.username_already_exists");
    assertEquals("This username is already taken.", rule.validate("demo"));
    assertNull(rule.validate("nobody-here"));
    // Values that are neither free nor taken logins, such as a Boolean, get a generic message.
    assertEquals("This value is not supported.", rule.validate(Boolean.TRUE));
  }

  @Test
  void defaultValidityConstraintStopsAt9999Days() {
    final DefaultValidityIntboxConstraint constraint = new DefaultValidityIntboxConstraint();
    // 9999 and -1 both pass and only 10000 fails, so this constraint refuses only values above
    // 9999.
    constraint.validate(null, 9999);
    constraint.validate(null, -1);
    assertEquals("The validity can be at most 9999 days.",
        assertThrows(WrongValueException.class, () -> constraint.validate(null, 10000)).getMessage());
  }

  @Test
  void idUtilWritesAndReadsIdLists() throws Exception {
    final KeyValueStoreBF store = host.getStore();
    // The ids are stored comma-joined under the "core.registration" key space. An empty array is
    // stored and read back as an empty array, not as null.
    IdUtil.write(store, "test_ids", new long[] { 4, 6 });
    assertEquals("4,6", store.get("core.registration", "test_ids"));
    assertArrayEquals(new long[] { 4, 6 }, IdUtil.read(store, "test_ids"));
    IdUtil.write(store, "test_ids", new long[0]);
    assertArrayEquals(new long[0], IdUtil.read(store, "test_ids"));
  }

  @Test
  void chosenboxModelsSearch() throws Exception {
    final GroupSearchListModel groups = new GroupSearchListModel(Set.of(new UserGroupDMO(1, "Zeta team"),
        new UserGroupDMO(2, "Alpha Team"), new UserGroupDMO(3, "Other")));
    // The query " TEAM " matches regardless of case and surrounding blanks, and the two hits come
    // back sorted by name. A blank query finds nothing.
    final ListModel<UserGroupDMO> found = groups.getSubModel(" TEAM ", 10);
    assertEquals(2, found.getSize());
    assertEquals("Alpha Team", found.getElementAt(0).getName());
    assertEquals("Zeta team", found.getElementAt(1).getName());
    assertEquals(0, groups.getSubModel("  ", 10).getSize());

    final String session = UserManagementUtils.loginAdmin(host.getIamService());
    final UserListModel users = new UserListModel(session, host.getIamService());
    final UserDMO demo = host.getIamService().getUserByLogin(session, "demo");
    // The query matches the fixture's demo user.
    final ListModel<UserDMO> foundUsers = users.getSubModel("dora", 10);
    assertEquals(1, foundUsers.getSize());
    assertEquals(demo, foundUsers.getElementAt(0));
    // Once the demo user is in the model and selected, the same search no longer returns it.
    users.add(demo);
    users.addToSelection(demo);
    assertEquals(0, users.getSubModel("dora", 10).getSize());
    // A session id the IAM does not know gives an empty result rather than an exception.
    assertEquals(0, new UserListModel("expired", host.getIamService()).getSubModel("dora", 10).getSize());
  }
}
