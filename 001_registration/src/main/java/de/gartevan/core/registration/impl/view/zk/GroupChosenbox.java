/*
 * ZK chosen box for user groups that shows each group by its name through the GroupItemRenderer
 * set in the constructor.
 */
package de.gartevan.core.registration.impl.view.zk;

import de.gartevan.core.portal.annotation.ZKVisible;

import org.zkoss.zkmax.zul.Chosenbox;

@ZKVisible
public class GroupChosenbox extends Chosenbox {

  private static final long serialVersionUID = 1L;

  public GroupChosenbox() {
    setItemRenderer(new GroupItemRenderer());
  }

}
