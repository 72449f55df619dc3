/*
 * Drives the registration and registration-settings view models the way their pages do, on one
 * shared in-memory host. Each test builds a fake ZK execution, and InjectingBinder fills the view
 * model's services before init. The test then sets form fields and calls register or save.
 * Redirects and client responses are verified on the Mockito execution, and results are read back
 * from the IAM service and the key-value store. Tests that change stored flags or settings restore
 * them, since all tests share the same store.
 */
package de.gartevan.core.registration.impl.view.zk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import de.gartevan.common.configuration.page.I_ConfigurationPageCallback;
import de.gartevan.core.keyvaluestore.iface.MemoryKeyValueStore;
import de.gartevan.core.portal.binder.InjectingBinder;
import de.gartevan.core.portal.host.HostFixture;
import de.gartevan.core.portal.host.PortalHost;
import de.gartevan.core.portal.validation.BasicValidator;
import de.gartevan.core.registration.impl.Activator;
import de.gartevan.core.registration.impl.logic.IdUtil;
import de.gartevan.core.registration.impl.view.formdata.RegistrationFormData;
import de.gartevan.core.usermanagement.util.UserManagementUtils;
import de.gartevan.iam.iface.MemoryIAMService;
import de.gartevan.iam.iface.auth.AuthenticationTicketHelper;
import de.gartevan.iam.iface.dmo.SearchConditionDMO;
import de.gartevan.iam.iface.dmo.UserAccountDMO;
import de.gartevan.iam.iface.dmo.UserDMO;
import de.gartevan.userrelations.invitationsettings.iface.I_InvitationSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zkoss.util.Locales;
import org.zkoss.util.resource.Labels;
import org.zkoss.util.resource.impl.LabelLoaderImpl;
import org.zkoss.zk.ui.Execution;

class RegistrationViewModelsTest {

  private static PortalHost          host;
  private static MemoryKeyValueStore store;

  @BeforeAll
  static void start() throws Exception {
    host = HostFixture.start("Core.Registration.DefaultGroups", "5", "Core.Registration.UsersToNotify", "1",
        "Core.Registration.Validity.Default", "365", "Core.Registration.Show.CustomerNumber", "true",
        "Portal.UserLimit", "20", "UserRelations.InvitationSettings.MaxValidityInterval", "864000000",
        "UserRelations.InvitationSettings.PermittedGroupIds", "6");
    new Activator().start(host.getContext());
    store = host.getStore();
  }

  @AfterAll
  static void stop() throws Exception {
    host.stop();
  }

  @BeforeEach
  void english() {
    Locales.setThreadLocal(Locale.ENGLISH);
  }

  /**
   * Injection comes first because init reads the injected services and the store.
   */
  private static RegistrationVM openRegistration() {
    final RegistrationVM vm = new RegistrationVM();
    InjectingBinder.inject(vm);
    vm.init();
    return vm;
  }

  /**
   * Sets every field to a value the validator accepts, so register gets past validation; the mail
   * address is derived from the login.
   */
  private static void fill(final RegistrationVM vm, final String login) {
    final RegistrationFormData form = vm.getRegistrationFormData();
    form.setForename("Nina");
    form.setSurname("New");
    form.setUsername(login);
    form.setMail(login + "@example.org");
    form.setPassword("secret123");
    form.setCustomerNumber("C-1");
    form.setTermsAccepted(true);
  }

  private static String loginSession(final Execution execution, final String login, final String password)
      throws Exception {
    final String sessionId = host.getIamService().login(AuthenticationTicketHelper.newUserPasswordTicket(login, password));
    ((HttpServletRequest) execution.getNativeRequest()).getSession().setAttribute("iamSession", sessionId);
    return sessionId;
  }

  @Test
  void registerWithoutAutomaticReleaseSendsToTheLoginPage() throws Exception {
    final Execution execution = HostFixture.fakeExecution();
    final RegistrationVM vm = openRegistration();
    // Without automatic release there is no password field, and the progress style is empty, so
    // the progress is shown.
    assertFalse(vm.isShowPasswordField());
    assertTrue(vm.isShowCustomerNumberField());
    assertEquals("", vm.getProgressDisplayed());
    fill(vm, "nina");

    vm.register();

    // The unreleased account is sent to the login page with error=4 instead of being logged in.
    verify(execution).sendRedirect("/Login.zul?error=4");
    final String session = UserManagementUtils.loginAdmin(host.getIamService());
    // The customer number ends up in the user's department field.
    assertEquals("C-1", host.getIamService().getUserByLogin(session, "nina").getDepartment());
  }

  @Test
  void registerWithAutomaticReleaseSetsThePasswordAndLogsIn() throws Exception {
    store.set("core.registration", "automatic_release", true);
    try {
      final Execution execution = HostFixture.fakeExecution();
      final RegistrationVM vm = openRegistration();
      assertTrue(vm.isShowPasswordField());
      assertEquals("display: none;", vm.getProgressDisplayed());
      final BasicValidator validator = (BasicValidator) vm.getValidator();
      assertEquals("The password needs at least 8 characters, letters and digits.",
          validator.validate("password", "short"));
      fill(vm, "otto");

      vm.register();

      verify(execution).sendRedirect("/Drive.zul");
      assertNotNull(((HttpServletRequest) execution.getNativeRequest()).getSession().getAttribute("iamSession"));
      assertNotNull(host.getIamService().login(AuthenticationTicketHelper.newUserPasswordTicket("otto", "secret123")));
    } finally {
      // Resets the flag even if an assertion fails, so the other tests again see accounts that
      // need release.
      store.set("core.registration", "automatic_release", false);
    }
  }

  @Test
  void openingThePageAgainRegistersNoFurtherLabelLocator() throws Exception {
    HostFixture.fakeExecution();
    openRegistration();
    // Counts the label locators after the first open; two more opens must leave the count
    // unchanged.
    final int locators = labelLocators();
    openRegistration();
    openRegistration();
    assertEquals(locators, labelLocators());
  }

  /**
   * Reads ZK's private static label loader and its locator set by reflection. This depends on ZK's
   * internal field names "_loader" and "_locators".
   */
  private static int labelLocators() throws Exception {
    final Field loader = Labels.class.getDeclaredField("_loader");
    loader.setAccessible(true);
    final Field locators = LabelLoaderImpl.class.getDeclaredField("_locators");
    locators.setAccessible(true);
    return ((Set<?>) locators.get(loader.get(null))).size();
  }

  @Test
  void theValidatorRefusesWrongInput() {
    HostFixture.fakeExecution();
    final BasicValidator validator = (BasicValidator) openRegistration().getValidator();
    // The validator is keyed by property name and returns the message text, or null when the value
    // is accepted.
    assertEquals("This username is already taken.", validator.validate("username", "demo"));
    assertEquals("Only letters, digits and -, _ . are allowed.", validator.validate("username", "a b"));
    assertEquals("Please fill in this field.", validator.validate("username", ""));
    assertEquals("Please enter a valid e-mail address.", validator.validate("mail", "x@"));
    // 51 characters is one more than the 50 allowed.
    assertEquals("At most 50 characters, please.", validator.validate("forename", "N".repeat(51)));
    assertEquals("Only letters, blanks, hyphens, dots and apostrophes, please.", validator.validate("surname", "R2D2"));
    // A value of only blanks counts as empty for the customer number.
    assertEquals("Please fill in this field.", validator.validate("customerNumber", " "));
    assertEquals("Please accept the terms and conditions.", validator.validate("termsAccepted", false));
    assertNull(validator.validate("password", ""), "no password rule without automatic release");
    // Letters outside ASCII and a hyphen are accepted in names.
    assertNull(validator.validate("forename", "Zoë-Marie"));
  }

  @Test
  void theInvitationLinkFillsAndLocksUsernameAndMail() {
    // The request parameter "id" carries the registration form's public id. init loads that
    // account, prefills username and mail from it and disables both fields.
    HostFixture.fakeExecution(Map.of("id", new String[] { PortalHost.REGISTRATION_FORM_PUBLIC_ID }));
    final RegistrationVM vm = openRegistration();
    assertEquals("invited.friend", vm.getRegistrationFormData().getUsername());
    assertEquals("invited.friend@example.org", vm.getRegistrationFormData().getMail());
    assertEquals(Set.of("username", "mail"), vm.getDisabledFields());
    // With the username taken from the form, the unique-login rule no longer refuses an existing
    // login such as "demo".
    assertNull(((BasicValidator) vm.getValidator()).validate("username", "demo"));
  }

  @Test
  void disabledRegistrationAndAnActiveSessionRedirect() throws Exception {
    store.set("core.registration", "registration.enabled", false);
    try {
      final Execution execution = HostFixture.fakeExecution();
      final RegistrationVM vm = openRegistration();
      verify(execution).sendRedirect("/");
      fill(vm, "dora2");
      vm.register();
      assertEquals(0, host.getIamService().searchAccounts(UserManagementUtils.loginAdmin(host.getIamService()),
          condition("dora2")).getUsers().length);
    } finally {
      store.set("core.registration", "registration.enabled", true);
    }
    // A new execution is needed here, so the redirect checked below comes from this second init
    // alone.
    final Execution loggedIn = HostFixture.fakeExecution();
    loginSession(loggedIn, "demo", "demo1234");
    openRegistration();
    verify(loggedIn).sendRedirect("/Drive.zul");
  }

  private static SearchConditionDMO condition(final String name) {
    final SearchConditionDMO condition = new SearchConditionDMO();
    condition.setName(name);
    return condition;
  }

  @Test
  void registerAtTheUserLimitWarns() throws Exception {
    final MemoryIAMService iam = host.getIamService();
    final List<Long> fillers = new ArrayList<>();
    final String session = UserManagementUtils.loginAdmin(iam);
    // Adds accounts until the IAM holds 20, the configured Portal.UserLimit; the id of each filler
    // account is kept for cleanup.
    while (iam.searchAccounts(session, new SearchConditionDMO()).getUsers().length < 20) {
      final UserAccountDMO filler = new UserAccountDMO();
      filler.setUser(new UserDMO());
      filler.getUser().setLogin2("filler" + fillers.size());
      fillers.add(iam.addAccount(filler, null));
    }
    try {
      final Execution execution = HostFixture.fakeExecution();
      final RegistrationVM vm = openRegistration();
      fill(vm, "toomany");
      vm.register();
      // At the limit there is no redirect. The warning reaches the client as an AU response, and
      // no account is created.
      verify(execution, never()).sendRedirect(anyString());
      verify(execution).addAuResponse(argThat(response -> Arrays.toString(response.getRawData())
          .contains("No more users can register at the moment.")));
      assertEquals(0, iam.searchAccounts(session, condition("toomany")).getUsers().length);
    } finally {
      // Removes the filler accounts so later tests are no longer at the user limit.
      for (final long id : fillers) {
        iam.removeUser(session, id);
      }
    }
  }

  @Test
  void settingsWhoseUsersCouldNotBeLoadedKeepTheStoredUsersOnSave() throws Exception {
    // Without an "iamSession" on the request the users to notify cannot be loaded and stay null.
    HostFixture.fakeExecution();
    final RegistrationSettingsVM vm = new RegistrationSettingsVM();
    InjectingBinder.inject(vm);
    vm.init();
    assertNull(vm.getUsersToNotify(), "no IAM session, no users");
    final List<String> answers = new ArrayList<>();

    // Save reports an error, yet the stored list of users to notify is still [1], so a list that
    // was never loaded is not written as empty.
    vm.save(callback(answers));

    assertEquals(List.of("error"), answers);
    assertArrayEquals(new long[] { 1 }, IdUtil.read(store, "users_to_notify"));
  }

  /**
   * Records which callback save invoked, so a test can assert that exactly one outcome was
   * reported.
   */
  private static I_ConfigurationPageCallback callback(final List<String> answers) {
    return new I_ConfigurationPageCallback() {
      @Override
      public void success() {
        answers.add("success");
      }

      @Override
      public void error() {
        answers.add("error");
      }
    };
  }

  @Test
  void settingsLoadAndSaveEverySetting() throws Exception {
    final Execution execution = HostFixture.fakeExecution();
    // Logs in as admin so the users load and full settings access is granted.
    loginSession(execution, "admin", "admin1234");
    final RegistrationSettingsVM vm = new RegistrationSettingsVM();
    InjectingBinder.inject(vm);
    vm.init();
    assertEquals(365, vm.getDefaultValidity());
    assertTrue(vm.isEnabled());
    assertEquals(10, vm.getMaxValidityInterval());
    assertEquals("Customers", vm.getDefaultGroups().getSelection().iterator().next().getName());
    assertEquals("admin", vm.getUsersToNotify().getSelection().iterator().next().getLogin2());
    assertEquals("Inviters", vm.getInvitationGroups().getSelection().iterator().next().getName());
    assertTrue(vm.isHasFullApplicationSettingsAccess());

    vm.setScript("alert(1)");
    vm.setHtml("<b>hello</b>");
    vm.setCss("b { color: red; }");
    vm.setDefaultValidity(10);
    vm.setButtonEN("Join");
    // Searches the default-groups model for "staff" and adds the first hit, which with the
    // existing group 5 gives groups 4 and 5. They are sorted before comparing because the stored
    // order is not fixed.
    vm.getDefaultGroups().addToSelection(((GroupSearchListModel) vm.getDefaultGroups()).getSubModel("staff", 5)
        .getElementAt(0));
    vm.getUsersToNotify().clearSelection();
    vm.setInvitationLimited(true);
    vm.setMaxValidityInterval(20);
    vm.getInvitationGroups().clearSelection();
    final List<String> answers = new ArrayList<>();

    vm.save(callback(answers));

    assertEquals(List.of("success"), answers);
    assertEquals("alert(1)", store.get("core.registration", "script"));
    assertEquals("<b>hello</b>", store.get("core.registration", "html"));
    assertEquals("b { color: red; }", store.get("core.registration", "css"));
    assertEquals(10, store.get("core.registration", "user.validity"));
    // The English button text is stored under "labels_en", and Labels resolves it right away
    // without reopening the page.
    assertEquals("Join", store.get("labels_en", "registration.button"));
    assertEquals("Join", Labels.getLabel("registration.button"));
    final long[] groups = IdUtil.read(store, "default_groups");
    Arrays.sort(groups);
    assertArrayEquals(new long[] { 4, 5 }, groups);
    assertArrayEquals(new long[0], IdUtil.read(store, "users_to_notify"));
    final I_InvitationSettings settings = host.getContext().getService(
        host.getContext().getServiceReference(I_InvitationSettings.class));
    assertTrue(settings.isInvitationLimited());
    // The 20 days entered are saved as milliseconds in the invitation settings, and the cleared
    // selection as an empty permitted-group list.
    assertEquals(TimeUnit.DAYS.toMillis(20), settings.getMaxValidityInterval());
    assertTrue(settings.getPermittedGroupIds().isEmpty());
    // Restores the validity, the button label and the users to notify, which the other tests and a
    // fresh init expect.
    store.set("core.registration", "user.validity", 365);
    store.set("labels_en", "registration.button", null);
    IdUtil.write(store, "users_to_notify", new long[] { 1 });
  }
}
