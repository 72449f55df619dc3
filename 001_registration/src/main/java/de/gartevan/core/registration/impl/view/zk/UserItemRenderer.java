/*
 * Renders a UserDMO as one text label: the display name from UserManagementUtils followed by the
 * login, upper-cased, in parentheses.
 */
package de.gartevan.core.registration.impl.view.zk;

import de.gartevan.core.usermanagement.util.UserManagementUtils;
import de.gartevan.iam.iface.dmo.UserDMO;

import org.zkoss.zk.ui.Component;
import org.zkoss.zul.ItemRenderer;

public class UserItemRenderer implements ItemRenderer<UserDMO> {

    @Override
    public String render(Component owner, UserDMO data, int index) throws Exception {
        // For example, display name "Display Name" and login "abc" yield "Display Name (ABC)".
        return UserManagementUtils.createDisplayName(data) + " (" + data.getLogin2().toUpperCase() + ")";
    }

}
