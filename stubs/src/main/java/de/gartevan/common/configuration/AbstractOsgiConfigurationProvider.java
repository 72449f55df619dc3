// Stand-in for the platform's configuration provider base class: holds the configuration a bundle's activator hands in.
package de.gartevan.common.configuration;

public abstract class AbstractOsgiConfigurationProvider {

  private OsgiConfiguration configuration;

  public OsgiConfiguration getConfiguration() {
    return this.configuration;
  }

  public void setConfiguration(final OsgiConfiguration configuration) {
    this.configuration = configuration;
  }
}
