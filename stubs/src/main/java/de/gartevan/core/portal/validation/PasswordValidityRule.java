// Stand-in for the portal's rule that asks the password validation service about a password.
package de.gartevan.core.portal.validation;

import de.gartevan.passwordvalidation.api.iface.PasswordException;
import de.gartevan.passwordvalidation.api.iface.PasswordValidationServiceBF;

public class PasswordValidityRule implements I_Rule {

  private final PasswordValidationServiceBF service;

  public PasswordValidityRule(final PasswordValidationServiceBF service) {
    this.service = service;
  }

  @Override
  public String validate(final Object value) {
    try {
      this.service.validatePassword(value == null ? "" : value.toString());
      return null;
    } catch (final PasswordException e) {
      return e.getMessage();
    }
  }
}
