/*
 * Checked exception thrown by command input or output checks when required data is missing.
 */
package de.gartevan.userrelations.defaultinvitationhandler.impl.command;

public class CommandInvocationException extends Exception
{
	private static final long serialVersionUID = -664641199349333941L;

	public CommandInvocationException(final String msg)
	{
		super(msg);
	}
}
