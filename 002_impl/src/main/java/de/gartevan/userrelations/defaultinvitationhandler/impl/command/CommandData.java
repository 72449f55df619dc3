/*
 * Carries the accounts and other values that invitation commands read, and their execute and undo
 * methods hand the same object back. The account fields start as null and validTo defaults to
 * zero. Nothing here checks these values; the commands' verifyInput checks do that.
 */
package de.gartevan.userrelations.defaultinvitationhandler.impl.command;

import de.gartevan.iam.iface.dmo.UserAccountDMO;

public class CommandData
{
	private UserAccountDMO contactAccount = null;
	private UserAccountDMO hostAccount = null;
	private String publicContactId = null;
	private long validTo;

	public UserAccountDMO getContactAccount()
	{
		return this.contactAccount;
	}

	public void setContactAccount(final UserAccountDMO contactAccount)
	{
		this.contactAccount = contactAccount;
	}

	public UserAccountDMO getHostAccount()
	{
		return this.hostAccount;
	}

	public void setHostAccount(final UserAccountDMO hostAccount)
	{
		this.hostAccount = hostAccount;
	}

	public String getPublicContactId()
	{
		return this.publicContactId;
	}

	public void setPublicContactId(final String publicContactId)
	{
		this.publicContactId = publicContactId;
	}

	public long getValidTo()
	{
		return this.validTo;
	}

	public void setValidTo(final long validTo)
	{
		this.validTo = validTo;
	}
}
