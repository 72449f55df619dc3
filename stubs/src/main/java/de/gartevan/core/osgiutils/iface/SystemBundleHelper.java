// Stand-in for the OSGi runtime's class-to-bundle mapping: FrameworkUtil.getBundle answers the embedded
// framework's system bundle for every class, as the classes here are not loaded by bundles.
package de.gartevan.core.osgiutils.iface;

import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

public class SystemBundleHelper implements FrameworkUtilHelper {

  private static volatile Bundle systemBundle;

  public static void setSystemBundle(final Bundle bundle) {
    systemBundle = bundle;
  }

  @Override
  public Optional<Bundle> getBundle(final Class<?> classFromBundle) {
    return Optional.ofNullable(systemBundle);
  }
}
