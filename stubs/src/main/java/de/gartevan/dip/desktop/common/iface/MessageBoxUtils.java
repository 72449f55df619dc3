// Stand-in for the portal's message boxes, shown with ZK's own Messagebox.
package de.gartevan.dip.desktop.common.iface;

import org.zkoss.zul.Messagebox;

public final class MessageBoxUtils {

  private MessageBoxUtils() {
  }

  public static void showWarningMessageBox(final String message) {
    Messagebox.show(message, "Warning", Messagebox.OK, Messagebox.EXCLAMATION);
  }
}
