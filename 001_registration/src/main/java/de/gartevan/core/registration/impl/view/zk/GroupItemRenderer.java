/*
 * Renders a user group as its plain name, which is the text a chosen box shows for that item;
 * owner and index play no part.
 */
package de.gartevan.core.registration.impl.view.zk;

import de.gartevan.iam.iface.dmo.UserGroupDMO;

import org.zkoss.zk.ui.Component;
import org.zkoss.zul.ItemRenderer;

public class GroupItemRenderer implements ItemRenderer<UserGroupDMO> {

  @Override
  public String render(final Component owner, final UserGroupDMO data, final int index) throws Exception {
    return data.getName();
  }

}
