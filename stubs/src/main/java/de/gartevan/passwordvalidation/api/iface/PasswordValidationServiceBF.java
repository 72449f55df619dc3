// Stand-in for the platform's password policy service.
package de.gartevan.passwordvalidation.api.iface;

public interface PasswordValidationServiceBF {

  void validatePassword(String password) throws PasswordException;
}
