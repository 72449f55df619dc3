// Stand-in for the IAM's refusal of a login or an action.
package de.gartevan.iam.iface.exception;

public class PermissionException extends Exception {

  private static final long serialVersionUID = 1L;

  public PermissionException(final String message) {
    super(message);
  }
}
