// Stand-in for the password validation's refusal of a password.
package de.gartevan.passwordvalidation.api.iface;

public class PasswordException extends Exception {

  private static final long serialVersionUID = 1L;

  public PasswordException(final String message) {
    super(message);
  }
}
