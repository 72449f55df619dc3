// Stand-in for the mail generator's error.
package de.gartevan.emailgenerator.iface.mail;

public class MailException extends Exception {

  private static final long serialVersionUID = 1L;

  public MailException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
