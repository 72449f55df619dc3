/*
 * Registers one MenuEntry as I_MenuEntry after giving it the InvitationBF service, which is looked
 * up once at start; stop unregisters the entry.
 */
package de.gartevan.userrelations.invitationfrontend.impl;

import de.gartevan.core.webheader.iface.zk.I_MenuEntry;
import de.gartevan.userrelations.invitationapi.iface.InvitationBF;
import de.gartevan.userrelations.invitationfrontend.impl.zk.MenuEntry;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Starts the invitation frontend: the header menu entry "invite".
 */
public class Activator implements BundleActivator
{
  private ServiceRegistration<I_MenuEntry> registration;

  @Override
  public void start(final BundleContext context)
  {
    final MenuEntry menuEntry = new MenuEntry();
    // Needs InvitationBF to be registered already; with none, the reference is null and start
    // fails.
    menuEntry.setInvitationService(context.getService(context.getServiceReference(InvitationBF.class)));
    this.registration = context.registerService(I_MenuEntry.class, menuEntry, null);
  }

  @Override
  public void stop(final BundleContext context)
  {
    this.registration.unregister();
  }
}
