// Stand-in for the user relations' invitation service interface.
package de.gartevan.userrelations.invitationapi.iface;

import java.io.Serializable;

public interface InvitationBF extends Serializable {

  /** Invites the contact on behalf of the host ("UID:<id>"); returns the contact's identifier. */
  String invite(String host, String contactAddress) throws InvitationException;

  String invite(String host, String contactAddress, InvitationParams optionalParams) throws InvitationException;

  boolean isValidContact(String contactAddress);

  boolean canInvite(String host) throws InvitationException;
}
