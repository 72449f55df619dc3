/*
 * Registers a self-service user account and carries out the follow-up work. Both registerUser
 * overloads fill the user fields and hand over to doRegister. doRegister sets the language and
 * validity window, saves the account and releases it when the store's automatic_release flag is
 * set. It then mails the user and every configured admin, adds the user to the default groups and
 * posts an OSGi event. Mail failures are only logged, while store and IAM failures during saving,
 * release and group assignment propagate. The store, IAM, mail, event and configuration
 * collaborators must be injected through the setters before any call.
 */
package de.gartevan.core.registration.impl.logic;

import de.gartevan.common.configuration.OsgiConfiguration;
import de.gartevan.core.keyvaluestore.iface.KeyValueStoreBF;
import de.gartevan.core.keyvaluestore.iface.StoreException;
import de.gartevan.core.portal.context.SCContext;
import de.gartevan.core.registration.iface.logic.I_RegistrationService;
import de.gartevan.core.usermanagement.util.UserManagementUtils;
import de.gartevan.dip.desktop.common.iface.ZkUtils;
import de.gartevan.emailgenerator.iface.mail.MailException;
import de.gartevan.emailgenerator.iface.mail.MailServiceBF;
import de.gartevan.iam.iface.I_IAMService;
import de.gartevan.iam.iface.dmo.UserAccountDMO;
import de.gartevan.iam.iface.dmo.UserDMO;
import de.gartevan.iam.iface.dmo.UserGroupDMO;
import de.gartevan.iam.iface.dmo.UserSessionDMO;
import de.gartevan.iam.iface.exception.IAMServiceException;
import de.gartevan.iam.iface.exception.PermissionException;
import de.gartevan.iam.iface.util.UserAccountDMOUtil;
import de.gartevan.iam.iface.util.UserDMOUtil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.zkoss.util.Locales;

public class RegistrationService implements I_RegistrationService {

  /**
   * Base key of the admin mail template; ".subject" and ".message" are appended to form the two
   * keys passed to the mail service.
   */
  private static final String       TEMPLATE_ID                  = "de.gartevan.core.registration.admin_notification";
  private static final String       MAIL_PARAM_RECIPIENT_LASTNAME  = "recipientLastname";
  private static final String       MAIL_PARAM_RECIPIENT_FIRSTNAME  = "recipientFirstname";

  private static final Logger       log                          = Logger.getLogger(RegistrationService.class);

  private I_IAMService              iamService;
  private KeyValueStoreBF           store;
  private EventAdmin                eventAdmin;
  private MailServiceBF             mailService;
  private OsgiConfiguration         config;

  /**
   * Builds a new account that is not linked to LDAP and fills it with fixed values: OID -101, sex
   * F, organization 1 and country DE. The login is used for both login fields.
   */
  @Override
  public UserAccountDMO registerUser(final SCContext scContext, final String forename, final String surname,
      final String login, final String mail) throws Exception {
    final UserAccountDMO account = new UserAccountDMO();
    final UserDMO user = new UserDMO();
    account.setUser(user);
    account.setLinkedWithLDAP(false);

    user.setUserOID(-101L);
    user.setFirstName(forename);
    user.setLastName(surname);
    user.setEmail(mail);
    user.setLogin1(login);
    user.setLogin2(login);
    user.setSex("F");
    user.setOrganizationId(1);
    user.setCountryId("DE");

    doRegister(scContext, account);

    return account;
  }

  /**
   * Reuses a caller-supplied account only if its type is RegistrationForm. It overwrites just the
   * names, mail and both logins and keeps every other field the caller set.
   */
  @Override
  public UserAccountDMO registerUser(final SCContext scContext, final String forename, final String surname,
      final String login, final String mail, final UserAccountDMO account) throws Exception {
    if (!UserAccountDMOUtil.isAccountOfAccountType(account, "RegistrationForm")) {
      throw new Exception("Invalid account type (must be RegistrationForm): " + account.getType());
    }

    account.getUser().setFirstName(forename);
    account.getUser().setLastName(surname);
    account.getUser().setEmail(mail);
    account.getUser().setLogin1(login);
    account.getUser().setLogin2(login);

    doRegister(scContext, account);

    return account;
  }

  /**
   * Language and validity are set before saveAccount so they are stored with the account, and
   * release happens only after the save. The mail steps that follow read the language set here.
   */
  protected void doRegister(final SCContext scContext, final UserAccountDMO account) throws Exception {
    final UserManagementUtils umUtils = new UserManagementUtils(scContext);
    final Locale current = Locales.getCurrent();
    // Only a German current locale maps to de_DE. Any other language, for example fr, falls back
    // to en_GB.
    if (current.getLanguage().equals("de")) {
      account.getUser().setLanguageId("de_DE");
    } else {
      account.getUser().setLanguageId("en_GB");
    }
    this.setValidity(account);
    umUtils.saveAccount(account, account.getUser().getUserOID());

    final boolean autoReleaseActive = this.isAutoReleaseActive();
    if (autoReleaseActive) {
      umUtils.releaseUser(false, null, account, false, null, true, false);
    }

    // Both mail steps log and swallow MailException, so a failed mail does not stop group
    // assignment or the event.
    this.sendRegistrationMail(account, autoReleaseActive);
    this.sendAdminNotification(account, autoReleaseActive);
    this.addToDefaultGroups(account);
    this.sendRegistrationEvent(account.getUser().getUserOID());
  }

  private void sendRegistrationMail(final UserAccountDMO account, final boolean autoRelease) {
    final UserDMO user = account.getUser();

    final String languageId = user.getLanguageId();
    // The user's stored language picks the locale of the registration mail template.
    final Locale locale = ZkUtils.getLocaleFromLanguageId(languageId);

    final Map<String, Object> values = new HashMap<>();
    values.put("username", user.getLogin2());
    values.put("autoRelease", autoRelease);
    values.put(MAIL_PARAM_RECIPIENT_FIRSTNAME, user.getFirstName());
    values.put(MAIL_PARAM_RECIPIENT_LASTNAME, user.getLastName());

    // The sender address comes from the OSGi configuration and is shared with the admin mail.
    final String from = this.config.get("Core.Registration.MailFrom");
    final String recipient = user.getEmail();

    final String template = "de.gartevan.core.web.account.registration";
    try {
      this.mailService.sendMail(from,
          Collections.singleton(recipient),
          template + ".subject",
          template + ".message",
          values,
          locale);
    } catch (final MailException e) {
      RegistrationService.log.fatal("Unable to send mail to new registered user!", e);
    }
  }

  private void sendAdminNotification(final UserAccountDMO registeredAccount, final boolean autoReleaseActive) {
    // Empty when the admin list cannot be read, in which case no admin mail is sent.
    final Collection<UserDMO> admins = this.getUsersToNotify();
    final UserDMO user = registeredAccount.getUser();

    final String languageId = user.getLanguageId();
    final Locale locale = RegistrationService.getLocaleFromLanguageId(languageId);

    final String from = this.config.get("Core.Registration.MailFrom");
    final String deeplink = this.config.get("Core.Registration.UserDeeplink");

    for (final UserDMO admin : admins) {
      final Map<String, Object> values = new HashMap<>();
      values.put("firstname", admin.getFirstName());
      values.put("lastname", admin.getLastName());
      values.put("username", user.getLogin2());
      // The configured deeplink base is followed directly by the numeric OID, so a base ending in
      // "id=" and OID 42 give "id=42".
      values.put("deeplink", deeplink + user.getUserOID());
      values.put("mailAddress", user.getEmail());
      // The key is left out rather than mapped to null when the user has no company.
      if (user.getCompany() != null) {
        values.put("company", user.getCompany());
      }
      // Rendered in the JVM default locale, so de_DE shows as "German" on an English JVM.
      values.put("language", locale.getDisplayLanguage());
      values.put("released", autoReleaseActive);
      try {
        this.mailService.sendMail(from,
            Collections.singleton(admin.getEmail()),
            TEMPLATE_ID + ".subject",
            TEMPLATE_ID + ".message",
            values,
            locale);
      } catch (final MailException e) {
        RegistrationService.log.fatal("Unable to inform administrator about registration", e);
      }
    }
  }

  /**
   * Reads the ids stored under users_to_notify and resolves them to users under a temporary admin
   * session. The finally block logs that session out even when the try block returns. A store, IAM
   * or permission failure is logged and yields an empty set instead of an exception.
   */
  private Collection<UserDMO> getUsersToNotify() {
    final String sessionId = UserManagementUtils.loginAdmin(this.iamService);
    try {
      final long[] ids = IdUtil.read(this.store, "users_to_notify");
      final UserDMO[] usersByIds = this.iamService.getUsersByIds(sessionId, ids);
      return Arrays.asList(usersByIds);
    } catch (StoreException | IAMServiceException | PermissionException e) {
      RegistrationService.log.error("Unable to read from key value store", e);
    } finally {
      UserManagementUtils.logout(this.iamService, sessionId);
    }
    return Collections.emptySet();
  }

  /**
   * Splits on the underscore and uses the first two parts, so "de_DE" becomes language de and
   * country DE. A null id or one without an underscore yields the JVM default locale.
   */
  private static Locale getLocaleFromLanguageId(final String languageId) {
    Locale locale = Locale.getDefault();
    if ((languageId != null) && languageId.contains("_")) {
      String[] split = languageId.split("_");
      locale = new Locale(split[0], split[1]);
    }
    return locale;
  }

  /**
   * The store must hold a Boolean under core.registration/automatic_release, because unboxing a
   * missing value throws NullPointerException.
   */
  private boolean isAutoReleaseActive() throws StoreException {
    return (Boolean) this.store.get("core.registration", "automatic_release");
  }

  /**
   * For each group id stored under default_groups, the admin session's own user is made a group
   * assigner if needed, and then the new user is added. All of this runs under a temporary admin
   * session that is logged out in finally. Failures here propagate after the mails have already
   * been sent.
   */
  private void addToDefaultGroups(final UserAccountDMO account)
      throws StoreException, IAMServiceException, PermissionException {
    final String sessionId = UserManagementUtils.loginAdmin(this.iamService);

    try {
      final long[] groupIds = IdUtil.read(this.store, "default_groups");
      final long userId = account.getUser().getUserOID();

      final UserSessionDMO userSessionData = this.iamService.getUserSessionData(sessionId);
      final long systemUserId = userSessionData.getAccount().getUser().getUserOID();

      final UserGroupDMO[] groupsByIds = this.iamService.getGroupsByIds(groupIds);
      for (final UserGroupDMO group : groupsByIds) {
        final UserDMO[] groupAssigner = this.iamService.getGroupAssigner(sessionId, group.getOID());
        final long[] assignerIds = UserDMOUtil.extractIds(groupAssigner);

        // ensure session user is group assigner
        if (!ArrayUtils.contains(assignerIds, systemUserId)) {
          // Extends the assigner list by one and puts the session user last, so assigners [5, 7]
          // and session user 9 are written back as [5, 7, 9].
          final long[] newAssigners = new long[assignerIds.length + 1];
          newAssigners[newAssigners.length - 1] = systemUserId;
          System.arraycopy(assignerIds, 0, newAssigners, 0, assignerIds.length);
          this.iamService.writeGroup(sessionId, group, newAssigners);
        }

        // Adds only the new user and passes an empty removal list, so existing members stay.
        this.iamService.updateUsersOfGroup(sessionId, group.getOID(), new long[] { userId }, new long[0]);
      }
    } finally {
      UserManagementUtils.logout(this.iamService, sessionId);
    }
  }

  /**
   * validFrom is now. validTo is user.validity days later, or 30 years later when that value is
   * negative. For example, 365 gives one year ahead and 0 makes validTo equal validFrom.
   */
  private int setValidity(final UserAccountDMO account) throws StoreException {
    final Calendar cal = Calendar.getInstance();

    account.setValidFrom(cal.getTimeInMillis());
    int ttl = 0;
    try {
      ttl = (Integer) this.store.get("core.registration", "user.validity");
      if (ttl < 0) {
        cal.add(Calendar.YEAR, 30);
      } else {
        cal.add(Calendar.DAY_OF_YEAR, ttl);
      }

    } catch (final StoreException e) {
      // Rethrown so that doRegister stops before the account is saved with no validity window.
      RegistrationService.log.fatal("Unable to set validity for new user", e);
      throw e;
    }
    account.setValidTo(cal.getTimeInMillis());

    return ttl;
  }

  /**
   * EventAdmin.sendEvent delivers synchronously, so handlers run before doRegister returns. The
   * userId property is carried as a boxed Long.
   */
  private void sendRegistrationEvent(final long userId) {
    final Map<String, Object> properties = new HashMap<>();
    properties.put("userId", userId);
    this.eventAdmin.sendEvent(new Event("calva/account/registration", properties));
  }

  /**
   * The getters and setters expose the injected collaborators, and each of them must be set before
   * registration uses it.
   */
  public I_IAMService getIamService() {
    return this.iamService;
  }

  public void setIamService(final I_IAMService iamService) {
    this.iamService = iamService;
  }

  public EventAdmin getEventAdmin() {
    return this.eventAdmin;
  }

  public void setEventAdmin(final EventAdmin eventAdmin) {
    this.eventAdmin = eventAdmin;
  }

  public KeyValueStoreBF getStore() {
    return this.store;
  }

  public void setStore(final KeyValueStoreBF store) {
    this.store = store;
  }

  public MailServiceBF getMailService() {
    return this.mailService;
  }

  public void setMailService(final MailServiceBF mailService) {
    this.mailService = mailService;
  }

  public OsgiConfiguration getConfig() {
    return this.config;
  }

  public void setConfig(final OsgiConfiguration config) {
    this.config = config;
  }
}
