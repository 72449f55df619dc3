/*
 * Creates or removes a two-way relation between a host account and a contact account in a relation
 * repository, as one reversible command step. Both execute and undo turn each account's user OID
 * into an identifier with IdUtil, write both directions, and return the same data unchanged.
 * verifyInput checks that both OIDs are present and not negative, and verifyOutput repeats that
 * check.
 */
package de.gartevan.userrelations.defaultinvitationhandler.impl.command;

import de.gartevan.userrelations.defaultinvitationhandler.impl.util.IdUtil;
import de.gartevan.userrelations.invitationapi.iface.InvitationException;
import de.gartevan.userrelations.repositoryapi.iface.ReadOnlyException;
import de.gartevan.userrelations.repositoryapi.iface.RepositoryBF;
import de.gartevan.userrelations.repositoryapi.iface.WriteException;

public class AddRelationCommand implements I_Command
{
	private final RepositoryBF repository;

	public AddRelationCommand(final RepositoryBF repository)
	{
		this.repository = repository;
	}

	@Override
	public CommandData execute(final CommandData data) throws InvitationException
	{
		final String host = IdUtil.convertToIdentifier(data.getHostAccount().getUser().getUserOID());
		final String contact = IdUtil.convertToIdentifier(data.getContactAccount().getUser().getUserOID());

		try
		{
			// When the repository is read-only, both writes are skipped silently and the data is
			// still returned as a success.
			if (!this.repository.isReadOnly())
			{
				this.repository.addRelation(host, contact);
				// The reverse direction is written too, so each user is related to the other; a
				// failure here leaves the first direction already stored.
				this.repository.addRelation(contact, host);
			}
		}
		catch (WriteException | ReadOnlyException e)
		{
			throw new InvitationException(2, "Adding relation failed.", e);
		}

		return data;
	}

	@Override
	public CommandData undo(final CommandData data) throws InvitationException
	{
		final String host = IdUtil.convertToIdentifier(data.getHostAccount().getUser().getUserOID());
		final String contact = IdUtil.convertToIdentifier(data.getContactAccount().getUser().getUserOID());

		try
		{
			if (!this.repository.isReadOnly())
			{
				this.repository.removeRelation(host, contact);
				this.repository.removeRelation(contact, host);
			}
		}
		catch (WriteException | ReadOnlyException e)
		{
			throw new InvitationException(2, "Removing relation failed.", e);
		}

		return data;
	}

	@Override
	public void verifyInput(final CommandData data) throws CommandInvocationException
	{
		boolean correct = false;
		try
		{
			// A null contact account or user surfaces as a NullPointerException and counts as
			// missing; an OID of zero passes, while minus one fails.
			correct = data.getContactAccount().getUser().getUserOID() >= 0;
		}
		catch (final NullPointerException e)
		{
			correct = false;
		}
		if (!correct)
		{
			throw new CommandInvocationException("Expected ID of contact account not set.");
		}
		try
		{
			correct = data.getHostAccount().getUser().getUserOID() >= 0;
		}
		catch (final NullPointerException e)
		{
			correct = false;
		}
		if (!correct)
		{
			throw new CommandInvocationException("Expected ID of host account not set.");
		}
	}

	@Override
	public void verifyOutput(final CommandData data) throws CommandInvocationException
	{
		this.verifyInput(data);
	}

}
