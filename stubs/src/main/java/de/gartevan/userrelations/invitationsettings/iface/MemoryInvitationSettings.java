// Stand-in for the user relations' invitation settings: kept in memory, changed only with a session,
// starting from the host configuration (UserRelations.InvitationSettings.*).
package de.gartevan.userrelations.invitationsettings.iface;

import de.gartevan.common.configuration.OsgiConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MemoryInvitationSettings implements I_InvitationSettings {

  private boolean          limited;
  private long             maxValidityInterval;
  private final List<Long> permittedGroupIds = new ArrayList<>();

  public MemoryInvitationSettings(final OsgiConfiguration config) {
    this.limited = config.get("UserRelations.InvitationSettings.Limited", false);
    this.maxValidityInterval = config.get("UserRelations.InvitationSettings.MaxValidityInterval", 0L);
    for (final String id : config.get("UserRelations.InvitationSettings.PermittedGroupIds", "").split(",")) {
      if (!id.trim().isEmpty()) {
        this.permittedGroupIds.add(Long.valueOf(id.trim()));
      }
    }
  }

  @Override
  public synchronized boolean isInvitationLimited() {
    return this.limited;
  }

  @Override
  public synchronized long getMaxValidityInterval() {
    return this.maxValidityInterval;
  }

  @Override
  public synchronized Collection<Long> getPermittedGroupIds() {
    return new ArrayList<>(this.permittedGroupIds);
  }

  @Override
  public synchronized void setInvitationLimited(final String sessionId, final boolean limited)
      throws InvitationSettingException {
    checkSession(sessionId);
    this.limited = limited;
  }

  @Override
  public synchronized void setMaxValidityInterval(final String sessionId, final long interval)
      throws InvitationSettingException {
    checkSession(sessionId);
    this.maxValidityInterval = interval;
  }

  @Override
  public synchronized void setPermittedGroupIds(final String sessionId, final Collection<Long> groupIds)
      throws InvitationSettingException {
    checkSession(sessionId);
    this.permittedGroupIds.clear();
    this.permittedGroupIds.addAll(groupIds);
  }

  private static void checkSession(final String sessionId) throws InvitationSettingException {
    if (sessionId == null) {
      throw new InvitationSettingException("Only a logged-in user may change the invitation settings");
    }
  }
}
