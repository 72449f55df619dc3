// Stand-in for the portal host: starts an embedded Felix framework whose framework properties are the host
// configuration, starts the real Felix EventAdmin bundle, creates and registers the platform's stand-ins and
// seeds the IAM. The modules' activators are started on getContext() by whoever runs the host.
package de.gartevan.core.portal.host;

import de.gartevan.common.configuration.OsgiConfiguration;
import de.gartevan.core.customizing.api.iface.CustomizingDataProviderBF;
import de.gartevan.core.keyvaluestore.iface.KeyValueStoreBF;
import de.gartevan.core.keyvaluestore.iface.MemoryKeyValueStore;
import de.gartevan.core.maintenance.iface.MaintenanceBF;
import de.gartevan.core.osgiutils.iface.SystemBundleHelper;
import de.gartevan.core.usermanagement.util.UserManagementUtils;
import de.gartevan.core.common.iface.view.backgroundimageprovider.I_BackgroundImageProvider;
import de.gartevan.emailgenerator.iface.mail.MailServiceBF;
import de.gartevan.emailgenerator.iface.mail.OutboxMailService;
import de.gartevan.iam.iface.I_IAMService;
import de.gartevan.iam.iface.MemoryIAMService;
import de.gartevan.iam.iface.dmo.AttributeDMO;
import de.gartevan.iam.iface.dmo.UserAccountDMO;
import de.gartevan.iam.iface.dmo.UserDMO;
import de.gartevan.iam.iface.dmo.UserGroupDMO;
import de.gartevan.passwordvalidation.api.iface.PasswordValidationServiceBF;
import de.gartevan.userrelations.invitationsettings.iface.I_InvitationSettings;
import de.gartevan.userrelations.invitationsettings.iface.MemoryInvitationSettings;
import de.gartevan.userrelations.repositoryapi.iface.MemoryRepository;
import de.gartevan.userrelations.repositoryapi.iface.RepositoryBF;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public class PortalHost {

  public static final String     REGISTRATION_FORM_PUBLIC_ID = "welcome2invitation";

  private final Framework        framework;
  private final MemoryIAMService iamService;
  private final MemoryKeyValueStore store = new MemoryKeyValueStore();
  private final MemoryRepository repository = new MemoryRepository();
  private final File             outbox;

  public PortalHost(final Map<String, String> configuration) throws Exception {
    final Map<String, Object> properties = new HashMap<>(configuration);
    properties.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.event;version=1.4.1");
    properties.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
    properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    this.framework = new FrameworkFactory().newFramework(properties);
    this.framework.start();
    SystemBundleHelper.setSystemBundle(this.framework);
    final BundleContext context = this.framework.getBundleContext();
    context.installBundle(Class.forName("org.apache.felix.eventadmin.impl.Activator").getProtectionDomain()
        .getCodeSource().getLocation().toString()).start();

    final OsgiConfiguration config = new OsgiConfiguration(context);
    this.outbox = new File(config.get("Portal.Outbox", "outbox"));
    final OutboxMailService mailService = new OutboxMailService(this.outbox);
    this.iamService = new MemoryIAMService(mailService);
    final ConfiguredPortalServices portalServices = new ConfiguredPortalServices(config);
    context.registerService(I_IAMService.class, this.iamService, null);
    context.registerService(KeyValueStoreBF.class, this.store, null);
    context.registerService(MailServiceBF.class, mailService, null);
    context.registerService(I_InvitationSettings.class, new MemoryInvitationSettings(config), null);
    context.registerService(RepositoryBF.class, this.repository, null);
    context.registerService(new String[] { CustomizingDataProviderBF.class.getName(), MaintenanceBF.class.getName(),
        I_BackgroundImageProvider.class.getName(), PasswordValidationServiceBF.class.getName() }, portalServices, null);
    this.seed(config);
  }

  /**
   * Seeds the IAM: the administrator (id 1), the invitation template user (id 2, member of "Staff"), a normal user
   * "demo" (id 3, member of "Inviters"), the groups "Staff", "Customers" and "Inviters" (ids 4 to 6) and one
   * account of type RegistrationForm (id 7) with the public id {@value #REGISTRATION_FORM_PUBLIC_ID}.
   */
  private void seed(final OsgiConfiguration config) throws Exception {
    final long adminId = this.iamService.addAccount(account(config.get("Portal.Admin.Login"), "Ada", "Admin",
        "RegularUser", true), config.get("Portal.Admin.Password"));
    final long templateId = this.iamService.addAccount(account("template", "Invitation", "Template", "Template",
        false), null);
    final long userId = this.iamService.addAccount(account("demo", "Dora", "Demo", "RegularUser", true), "demo1234");
    final String sessionId = UserManagementUtils.loginAdmin(this.iamService);
    final long[] admins = { adminId };
    final long staff = this.iamService.writeGroup(sessionId, new UserGroupDMO(-1, "Staff"), admins);
    this.iamService.writeGroup(sessionId, new UserGroupDMO(-1, "Customers"), admins);
    final long inviters = this.iamService.writeGroup(sessionId, new UserGroupDMO(-1, "Inviters"), admins);
    this.iamService.updateUsersOfGroup(sessionId, staff, new long[] { templateId }, new long[0]);
    this.iamService.updateUsersOfGroup(sessionId, inviters, new long[] { userId }, new long[0]);
    final long formId = this.iamService.addAccount(account("invited.friend", "", "", "RegistrationForm", false), null);
    this.iamService.setAttrib(sessionId, new AttributeDMO(formId, "UserRelations.DefaultInvitationHandler.PublicID",
        String.class.getName(), REGISTRATION_FORM_PUBLIC_ID.getBytes(StandardCharsets.UTF_8)));
    UserManagementUtils.logout(this.iamService, sessionId);
  }

  private static UserAccountDMO account(final String login, final String firstName, final String lastName,
      final String type, final boolean released) {
    final UserDMO user = new UserDMO();
    user.setLogin1(login);
    user.setLogin2(login);
    user.setFirstName(firstName);
    user.setLastName(lastName);
    user.setEmail(login.contains("@") ? login : login + "@example.org");
    user.setLanguageId("en_GB");
    final UserAccountDMO account = new UserAccountDMO();
    account.setUser(user);
    account.setType(type);
    account.setReleased(released);
    return account;
  }

  public BundleContext getContext() {
    return this.framework.getBundleContext();
  }

  public MemoryIAMService getIamService() {
    return this.iamService;
  }

  public MemoryKeyValueStore getStore() {
    return this.store;
  }

  public MemoryRepository getRepository() {
    return this.repository;
  }

  public File getOutbox() {
    return this.outbox;
  }

  public void stop() throws Exception {
    this.framework.stop();
    this.framework.waitForStop(10000);
  }
}
