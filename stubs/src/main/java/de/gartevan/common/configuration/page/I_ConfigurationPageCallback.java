// Stand-in for the portal's settings page callback: told whether saving the settings worked.
package de.gartevan.common.configuration.page;

public interface I_ConfigurationPageCallback {

  void success();

  void error();
}
