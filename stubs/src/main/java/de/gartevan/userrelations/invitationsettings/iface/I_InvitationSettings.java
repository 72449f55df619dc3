// Stand-in for the user relations' invitation settings service.
package de.gartevan.userrelations.invitationsettings.iface;

import java.util.Collection;

public interface I_InvitationSettings {

  boolean isInvitationLimited();

  /** The longest validity of an invitation, in milliseconds. */
  long getMaxValidityInterval();

  Collection<Long> getPermittedGroupIds();

  void setInvitationLimited(String sessionId, boolean limited) throws InvitationSettingException;

  void setMaxValidityInterval(String sessionId, long interval) throws InvitationSettingException;

  void setPermittedGroupIds(String sessionId, Collection<Long> groupIds) throws InvitationSettingException;
}
