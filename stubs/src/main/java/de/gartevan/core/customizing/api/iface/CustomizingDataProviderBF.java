// Stand-in for the portal's customizing service: which settings an administrator may change.
package de.gartevan.core.customizing.api.iface;

public interface CustomizingDataProviderBF {

  boolean hasApplicationSettingsAccessRight();

  boolean isSettingProhibited(String settingKey);
}
