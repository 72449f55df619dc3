/*
 * Reads portal.properties from the classpath root into a string map and builds a PortalHost from
 * it. It then starts each activator in array order with the host's BundleContext, so registration
 * is up before the invitation handler and the frontend. Shutdown stops the activators in reverse
 * order and only then stops the host.
 */
package de.gartevan.example;

import de.gartevan.core.portal.host.PortalHost;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleActivator;

/**
 * Does the portal's part at start-up: starts the host with the configuration in portal.properties, then the three
 * modules' activators in order; stops them and the framework at shutdown.
 */
public class HostStartListener implements ServletContextListener {

  private static final Logger log = Logger.getLogger(HostStartListener.class);

  /**
   * Array order is start order; stop walks it backwards, so a later entry that uses an earlier
   * one's services is stopped first.
   */
  private final BundleActivator[] activators = { new de.gartevan.core.registration.impl.Activator(),
      new de.gartevan.userrelations.defaultinvitationhandler.impl.Activator(),
      new de.gartevan.userrelations.invitationfrontend.impl.Activator() };

  private PortalHost host;

  @Override
  public void contextInitialized(final ServletContextEvent event) {
    final Properties properties = new Properties();
    // If the resource is missing, the stream is null and properties.load throws. That exception is
    // rethrown as IllegalStateException, so the web context fails to start.
    try (InputStream in = HostStartListener.class.getResourceAsStream("/portal.properties")) {
      properties.load(in);
      final Map<String, String> configuration = new HashMap<>();
      properties.stringPropertyNames().forEach(key -> configuration.put(key, properties.getProperty(key)));
      this.host = new PortalHost(configuration);
      for (final BundleActivator activator : this.activators) {
        activator.start(this.host.getContext());
      }
      log.info("Portal host started, outbox " + this.host.getOutbox().getAbsolutePath());
    } catch (final Exception e) {
      throw new IllegalStateException("Unable to start the portal host", e);
    }
  }

  @Override
  public void contextDestroyed(final ServletContextEvent event) {
    try {
      for (int i = this.activators.length - 1; i >= 0; i--) {
        this.activators[i].stop(this.host.getContext());
      }
      this.host.stop();
    } catch (final Exception e) {
      // If start had failed, host may be null; the resulting exception is only logged here.
      log.error("Unable to stop the portal host", e);
    }
  }
}
