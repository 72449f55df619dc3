// Stand-in for the portal's background image service.
package de.gartevan.core.common.iface.view.backgroundimageprovider;

public interface I_BackgroundImageProvider {

  String getBackgroundImagePath();
}
