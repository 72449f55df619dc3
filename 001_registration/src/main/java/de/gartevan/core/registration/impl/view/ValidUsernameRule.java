package de.gartevan.core.registration.impl.view;

import de.gartevan.core.portal.validation.I_Rule;

import org.zkoss.util.resource.Labels;

/**
 * Checks if a user name is valid. Only alphanumeric characters, "-", "_", "." and "@" are allowed.
 *
 * TODO Define chars in the settings
 */
public class ValidUsernameRule implements I_Rule {

  public static final String LOGIN_NAME_REGEXP = "([a-zA-Z0-9]|\\-|\\_|\\.|\\@)*";

  @Override
  public String validate(final Object value) {
    if (!(value instanceof String) || !((String) value).matches(LOGIN_NAME_REGEXP)) {
      return Labels.getLabel("core.registration.username.allowed_chars", new String[] { "-, _ ." });
    }
    return null;
  }
}
