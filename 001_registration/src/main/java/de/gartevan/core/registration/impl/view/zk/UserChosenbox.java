/*
 * A ZK Chosenbox whose constructor installs a UserItemRenderer, so its entries appear as user
 * display names with upper-cased logins.
 */
package de.gartevan.core.registration.impl.view.zk;

import de.gartevan.core.portal.annotation.ZKVisible;

import org.zkoss.zkmax.zul.Chosenbox;

@ZKVisible
public class UserChosenbox extends Chosenbox {

    private static final long serialVersionUID = 1L;

    public UserChosenbox() {
        super();
        this.setItemRenderer(new UserItemRenderer());
    }
}
