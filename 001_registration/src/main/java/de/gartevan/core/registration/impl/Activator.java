/*
 * Wires the registration bundle at start. One OsgiConfiguration is shared by the config provider,
 * the settings initializer and the registration service. The IAM service tracker is opened and
 * handed to IAMServiceProvider. RegistrationSettingsInitializer runs init on the key-value store
 * before RegistrationService is built and published as I_RegistrationService. Stop unregisters the
 * service first and closes the tracker last.
 */
package de.gartevan.core.registration.impl;

import de.gartevan.common.configuration.OsgiConfiguration;
import de.gartevan.core.keyvaluestore.iface.KeyValueStoreBF;
import de.gartevan.core.registration.config.IAMServiceProvider;
import de.gartevan.core.registration.iface.logic.I_RegistrationService;
import de.gartevan.core.registration.impl.logic.RegistrationService;
import de.gartevan.core.registration.impl.logic.RegistrationSettingsInitializer;
import de.gartevan.core.registration.impl.util.CoreRegistrationConfigProvider;
import de.gartevan.emailgenerator.iface.mail.MailServiceBF;
import de.gartevan.iam.iface.I_IAMService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Starts the registration: configuration, IAM tracker, settings defaults and the registration service.
 */
public class Activator implements BundleActivator {

  /**
   * Opened in start, passed to IAMServiceProvider, and closed in stop after the service is
   * unregistered.
   */
  private ServiceTracker<I_IAMService, I_IAMService> tracker;
  private ServiceRegistration<I_RegistrationService> registration;

  @Override
  public void start(final BundleContext context) {
    final OsgiConfiguration config = new OsgiConfiguration(context);
    CoreRegistrationConfigProvider.getInstance().setConfig(config);

    this.tracker = new ServiceTracker<>(context, I_IAMService.class, null);
    this.tracker.open();
    IAMServiceProvider.getInstance().initialize(this.tracker);

    // The same store instance goes to the initializer and to the service, and init has finished
    // before the service is created or registered.
    final KeyValueStoreBF store = service(context, KeyValueStoreBF.class);
    final RegistrationSettingsInitializer initializer = new RegistrationSettingsInitializer();
    initializer.setStore(store);
    initializer.setConfig(config);
    initializer.init();

    final RegistrationService registrationService = new RegistrationService();
    registrationService.setIamService(service(context, I_IAMService.class));
    registrationService.setStore(store);
    registrationService.setEventAdmin(service(context, EventAdmin.class));
    registrationService.setMailService(service(context, MailServiceBF.class));
    registrationService.setConfig(config);
    // Registered with no properties; the handle is kept so stop can unregister it.
    this.registration = context.registerService(I_RegistrationService.class, registrationService, null);
  }

  @Override
  public void stop(final BundleContext context) {
    this.registration.unregister();
    this.tracker.close();
  }

  /**
   * Resolves the reference once and returns its service object; if no service of the type is
   * registered, getServiceReference gives null, getService then throws, and start aborts.
   */
  private static <T> T service(final BundleContext context, final Class<T> type) {
    return context.getService(context.getServiceReference(type));
  }
}
