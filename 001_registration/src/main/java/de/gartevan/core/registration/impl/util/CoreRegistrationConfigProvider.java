package de.gartevan.core.registration.impl.util;

import de.gartevan.common.configuration.OsgiConfiguration;

/**
 * Singleton class that holds the configuration of the bundle. Use <i>setConfig</i> to set the config. The private
 * constructor is required for singletons.
 */
public class CoreRegistrationConfigProvider {

  private OsgiConfiguration config;

  private static CoreRegistrationConfigProvider instance;

  private CoreRegistrationConfigProvider() {}

  public static synchronized CoreRegistrationConfigProvider getInstance() {
    if (instance == null) {
      instance = new CoreRegistrationConfigProvider();
    }
    return instance;
  }

  public OsgiConfiguration getConfig() {
    return this.config;
  }

  public void setConfig(final OsgiConfiguration config) {
    this.config = config;
  }

}
