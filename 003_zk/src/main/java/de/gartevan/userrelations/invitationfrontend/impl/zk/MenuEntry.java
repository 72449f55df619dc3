/*
 * Header menu entry for invitations. Its listener looks up the logged-in user, asks the invitation
 * service whether that user may invite, and only then opens the invitation page as a modal window.
 * isActive gives the same answer for a given user id. The service comes in through the setter, and
 * while it is unset the entry never opens and isActive reports false.
 */
package de.gartevan.userrelations.invitationfrontend.impl.zk;

import de.gartevan.core.webheader.iface.zk.I_MenuEntry;
import de.gartevan.dip.desktop.common.iface.DipNotification;
import de.gartevan.dip.desktop.common.iface.ZkUtils;
import de.gartevan.iam.iface.dmo.UserAccountDMO;
import de.gartevan.userrelations.invitationapi.iface.InvitationBF;
import de.gartevan.userrelations.invitationapi.iface.InvitationException;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.zkoss.util.resource.Labels;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;

public class MenuEntry implements I_MenuEntry
{
  private static final Logger log = Logger.getLogger(MenuEntry.class);
  
  private InvitationBF invitationService; 
  
  @Override
  public String getName()
  {
    return Labels.getLabel("userrelations.invitationfrontend.title");
  }

  @Override
  public String getStyleClass()
  {
    return "header-menuitem-invitation";
  }

  @Override
  public EventListener<Event> getActionListener()
  {
    return new EventListener<Event>()
    {
      @Override
      public void onEvent(Event event) throws Exception
      {
        UserAccountDMO account = ZkUtils.getAccountOfLoggedInUser();
        long userId = account.getUser().getUserOID();
        // Same host format as InvitationVM.invite, so both ask the service about the same
        // identity.
        String host = "UID:" + userId;
        try
        {
          // When the service is missing or canInvite is false, the click does nothing and shows no
          // message.
          if ((invitationService != null) && (invitationService.canInvite(host)))
          {
            Map<String,Object> modalCtx = new HashMap<String,Object>();
            URL resourceURL = ZkUtils.getResourceURL(getClass(), "/invitation/Invitation.zul");
      
            ZkUtils.openModalWindow(resourceURL, null, modalCtx);
          }
        }
        catch (InvitationException e)
        {
          log.fatal("Unable to open invitation", e);
          DipNotification.getInstance().error(Labels.getLabel("drive.webheader.invitation.error"));
        }
        
      }
      
    };
  }
  
  public InvitationBF getInvitationService()
  {
      return invitationService;
  }
  
  public void setInvitationService(InvitationBF invitationService)
  {
      this.invitationService = invitationService;
  }

  public boolean isActive(long userId)
  {
    boolean ret = false;
    String host = "UID:" + userId;
    try
    {
      // Short-circuiting skips canInvite when no service is set; an InvitationException is logged
      // and leaves the result false.
      ret = (invitationService != null) && invitationService.canInvite(host);
    }
    catch (InvitationException e)
    {
      log.fatal("Unable to get invitation status", e);
    }
    return ret;
  }

}
