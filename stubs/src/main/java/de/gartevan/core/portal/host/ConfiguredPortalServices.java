// Stand-in for the portal's small services, each answering from the host configuration:
// customizing (Portal.Customizing.*), maintenance (Portal.Maintenance.Active), the background image
// (Portal.BackgroundImage) and the password policy (Portal.Password.MinLength).
package de.gartevan.core.portal.host;

import de.gartevan.common.configuration.OsgiConfiguration;
import de.gartevan.core.common.iface.view.backgroundimageprovider.I_BackgroundImageProvider;
import de.gartevan.core.customizing.api.iface.CustomizingDataProviderBF;
import de.gartevan.core.maintenance.iface.MaintenanceBF;
import de.gartevan.passwordvalidation.api.iface.PasswordException;
import de.gartevan.passwordvalidation.api.iface.PasswordValidationServiceBF;

import java.util.Arrays;

public class ConfiguredPortalServices implements CustomizingDataProviderBF, MaintenanceBF, I_BackgroundImageProvider,
    PasswordValidationServiceBF {

  private final OsgiConfiguration config;

  public ConfiguredPortalServices(final OsgiConfiguration config) {
    this.config = config;
  }

  @Override
  public boolean hasApplicationSettingsAccessRight() {
    return this.config.get("Portal.Customizing.FullAccess", true);
  }

  @Override
  public boolean isSettingProhibited(final String settingKey) {
    return Arrays.asList(this.config.get("Portal.Customizing.Prohibited", "").split("\\s*,\\s*")).contains(settingKey);
  }

  @Override
  public boolean isMaintenanceActive() {
    return this.config.get("Portal.Maintenance.Active", false);
  }

  @Override
  public String getBackgroundImagePath() {
    return this.config.get("Portal.BackgroundImage", "");
  }

  @Override
  public void validatePassword(final String password) throws PasswordException {
    final int minLength = this.config.get("Portal.Password.MinLength", 8);
    if (password.length() < minLength || !password.matches(".*\\d.*") || !password.matches(".*\\p{L}.*")) {
      throw new PasswordException("The password needs at least " + minLength + " characters, letters and digits.");
    }
  }
}
