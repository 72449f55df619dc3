/*
 * Writes the registration settings into the key-value store at startup, taking each one from an
 * OSGi configuration key with a default value in code. A setting is written only when the store
 * has no value for it yet, so values already present survive a restart. setStore and setConfig
 * must be called before init. A store error is logged for that key, and init goes on with the
 * remaining keys.
 */
package de.gartevan.core.registration.impl.logic;

import de.gartevan.common.configuration.OsgiConfiguration;
import de.gartevan.core.keyvaluestore.iface.KeyValueStoreBF;
import de.gartevan.core.keyvaluestore.iface.StoreException;
import de.gartevan.core.keyvaluestore.iface.ValueNotSupportedException;

import org.apache.log4j.Logger;

public class RegistrationSettingsInitializer {

  private static final Logger log = Logger.getLogger(RegistrationSettingsInitializer.class);

  private KeyValueStoreBF     store;
  private OsgiConfiguration   config;

  /**
   * All keys below are stored in this context, the same one IdUtil uses.
   */
  public static final String  KEY_CONTEXT                = "core.registration";

  public static final String  USER_VALIDITY              = "user.validity";
  public static final String  REGISTRATION_ENABLED       = "registration.enabled";
  public static final String  USE_MAIL_AS_LOGIN          = "registration.mail_as_login";
  public static final String  SCRIPT_ENABLED             = "script.enabled";
  public static final String  SCRIPT                     = "script";
  public static final String  HTML_ENABLED               = "html.enabled";
  public static final String  HTML                       = "html";
  public static final String  CSS                        = "css";
  public static final String  DEFAULT_GROUPS             = "default_groups";
  public static final String  AUTO_RELEASE               = "automatic_release";
  public static final String  USERS_TO_NOTIFY            = "users_to_notify";

  /**
   * Language suffixes are appended after a dot to the per-language keys, so BUTTON_VALUE becomes
   * "button.value.de" and "button.value.en".
   */
  public static final String  DE                         = "de";
  public static final String  EN                         = "en";

  public static final String  BUTTON_VALUE               = "button.value";

  public static final String  PROGRESS_VALUE1            = "progress.value1";

  /**
   * The order of the calls does not matter, because each key is checked and written on its own.
   */
  public void init() {

    // With the default given here, the setting starts at -1.
    this.setValue(RegistrationSettingsInitializer.USER_VALIDITY,
        this.config.get("Core.Registration.Validity.Default", -1));

    this.setValue(RegistrationSettingsInitializer.REGISTRATION_ENABLED,
        this.config.get("Core.Registration.Registration.Enabled.Default", true));

    this.setValue(RegistrationSettingsInitializer.USE_MAIL_AS_LOGIN,
        this.config.get("Core.Registration.Registration.UseMailAsLogin.Default", false));

    this.setValue(RegistrationSettingsInitializer.SCRIPT_ENABLED,
        this.config.get("Core.Registration.Registration.ScriptEnabled.Default", false));

    this.setValue(RegistrationSettingsInitializer.SCRIPT,
        this.config.get("Core.Registration.Registration.Script.Default", ""));

    this.setValue(RegistrationSettingsInitializer.HTML_ENABLED,
        this.config.get("Core.Registration.Registration.HtmlEnabled.Default", false));

    this.setValue(RegistrationSettingsInitializer.HTML,
        this.config.get("Core.Registration.Registration.Html.Default", ""));

    this.setValue(RegistrationSettingsInitializer.CSS,
        this.config.get("Core.Registration.Registration.Css.Default", ""));

    this.setValue(RegistrationSettingsInitializer.DEFAULT_GROUPS,
        this.config.get("Core.Registration.DefaultGroups", ""));

    this.setValue(RegistrationSettingsInitializer.AUTO_RELEASE,
        this.config.get("Core.Registration.AutomaticRelease", false));

    this.setValue(RegistrationSettingsInitializer.USERS_TO_NOTIFY,
        this.config.get("Core.Registration.UsersToNotify", ""));

    // The DE and EN variants read the same configuration key, so both start with the same text
    // until one of them is changed in the store.
    this.setValue(RegistrationSettingsInitializer.BUTTON_VALUE + "." + RegistrationSettingsInitializer.DE,
        this.config.get("Core.Registration.Button.Value.Default", "Start"));

    this.setValue(RegistrationSettingsInitializer.BUTTON_VALUE + "." + RegistrationSettingsInitializer.EN,
        this.config.get("Core.Registration.Button.Value.Default", "Start"));

    this.setValue(RegistrationSettingsInitializer.PROGRESS_VALUE1 + "." + RegistrationSettingsInitializer.DE,
        this.config.get("Core.Registration.Progress.Value.Default", "Start"));

    this.setValue(RegistrationSettingsInitializer.PROGRESS_VALUE1 + "." + RegistrationSettingsInitializer.EN,
        this.config.get("Core.Registration.Progress.Value.Default", "Start"));
  }

  /**
   * Any non-null stored value blocks the write, whatever its type. The configured default is
   * applied only on the first start, or after the key has been removed.
   */
  private void setValue(final String key, final Object value) {
    try {
      final Object storedValue = this.store.get(RegistrationSettingsInitializer.KEY_CONTEXT, key);
      if (storedValue == null) {
        this.store.set(RegistrationSettingsInitializer.KEY_CONTEXT, key, value);
      }
    } catch (StoreException | ValueNotSupportedException e) {
      // The error is logged and not rethrown, so the key stays unset until the next init.
      RegistrationSettingsInitializer.log.fatal("Unable to initialize registration setting for key " + key, e);
    }
  }

  public KeyValueStoreBF getStore() {
    return this.store;
  }

  /**
   * This must be set before init, because setValue uses the store without a null check.
   */
  public void setStore(final KeyValueStoreBF store) {
    this.store = store;
  }

  public OsgiConfiguration getConfig() {
    return this.config;
  }

  public void setConfig(final OsgiConfiguration config) {
    this.config = config;
  }

}
