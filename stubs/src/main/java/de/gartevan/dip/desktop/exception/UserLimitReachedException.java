// Stand-in for the portal's error when no more users may be created.
package de.gartevan.dip.desktop.exception;

public class UserLimitReachedException extends Exception {

  private static final long serialVersionUID = 1L;

  public UserLimitReachedException(final String message) {
    super(message);
  }
}
