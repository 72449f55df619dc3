// Stand-in for the portal header's menu entry service.
package de.gartevan.core.webheader.iface.zk;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;

public interface I_MenuEntry {

  String getName();

  String getStyleClass();

  EventListener<Event> getActionListener();
}
