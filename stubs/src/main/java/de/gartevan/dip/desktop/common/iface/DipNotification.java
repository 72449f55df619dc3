// Stand-in for the portal's notifications, shown with ZK's own notification.
package de.gartevan.dip.desktop.common.iface;

import org.zkoss.zk.ui.util.Clients;

public final class DipNotification {

  private static final DipNotification INSTANCE = new DipNotification();

  private DipNotification() {
  }

  public static DipNotification getInstance() {
    return INSTANCE;
  }

  public void warn(final String message) {
    Clients.showNotification(message, Clients.NOTIFICATION_TYPE_WARNING, null, null, 5000);
  }

  public void error(final String message) {
    Clients.showNotification(message, Clients.NOTIFICATION_TYPE_ERROR, null, null, 5000);
  }
}
