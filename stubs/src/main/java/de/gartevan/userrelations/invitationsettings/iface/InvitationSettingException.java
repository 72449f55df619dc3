// Stand-in for the invitation settings' error.
package de.gartevan.userrelations.invitationsettings.iface;

public class InvitationSettingException extends Exception {

  private static final long serialVersionUID = 1L;

  public InvitationSettingException(final String message) {
    super(message);
  }
}
