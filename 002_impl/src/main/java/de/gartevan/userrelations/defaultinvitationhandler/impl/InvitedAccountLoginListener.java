/*
 * Passes each account login to the injected invitation bean for tracking; setBean must be called
 * before the first login, or accountLoggedIn fails.
 */
package de.gartevan.userrelations.defaultinvitationhandler.impl;

import de.gartevan.iam.iface.I_AccountLoggedInListener;
import de.gartevan.iam.iface.dmo.UserAccountDMO;

public class InvitedAccountLoginListener implements I_AccountLoggedInListener
{
	private InvitationBFBean bean;

	@Override
	public void accountLoggedIn(final UserAccountDMO account)
	{
		this.bean.trackLogin(account);
	}

	public InvitationBFBean getBean()
	{
		return this.bean;
	}

	public void setBean(final InvitationBFBean bean)
	{
		this.bean = bean;
	}
}
