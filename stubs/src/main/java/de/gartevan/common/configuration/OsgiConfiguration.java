// Stand-in for the platform's OSGi configuration: reads its values from the framework properties of a BundleContext.
package de.gartevan.common.configuration;

import org.osgi.framework.BundleContext;

public class OsgiConfiguration {

  private final BundleContext context;

  public OsgiConfiguration(final BundleContext context) {
    this.context = context;
  }

  public String get(final String key) {
    return this.context.getProperty(key);
  }

  public String get(final String key, final String defaultValue) {
    final String value = this.get(key);
    return value == null ? defaultValue : value;
  }

  public int get(final String key, final int defaultValue) {
    final String value = this.get(key);
    return value == null ? defaultValue : Integer.parseInt(value.trim());
  }

  public long get(final String key, final long defaultValue) {
    final String value = this.get(key);
    return value == null ? defaultValue : Long.parseLong(value.trim());
  }

  public boolean get(final String key, final boolean defaultValue) {
    final String value = this.get(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }
}
