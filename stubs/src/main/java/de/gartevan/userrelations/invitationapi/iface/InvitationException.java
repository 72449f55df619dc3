// Stand-in for the invitation service's error with its error code (4: the contact is already a member).
package de.gartevan.userrelations.invitationapi.iface;

public class InvitationException extends Exception {

  private static final long serialVersionUID = 1L;

  private final int errorCode;

  public InvitationException(final int errorCode, final String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public InvitationException(final int errorCode, final String message, final Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public InvitationException(final int errorCode, final Throwable cause) {
    super(cause);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return this.errorCode;
  }
}
