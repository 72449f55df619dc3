package de.gartevan.userrelations.defaultinvitationhandler.impl.command;

import de.gartevan.userrelations.invitationapi.iface.InvitationException;

/**
 * Interface for commands as defined by the Command pattern.
 */
public interface I_Command {

    /**
     * @return data filled by the command
     */
    CommandData execute(CommandData data) throws InvitationException;

    /**
     * @return As a command may change the data it gets, this data object has to be returned to the
     *         user of the command in order to undo it's work.
     */
    CommandData undo(CommandData data) throws InvitationException;

    /**
     * Checks that the data holds everything the command needs.
     */
    void verifyInput(CommandData data) throws CommandInvocationException;

    /**
     * Checks that the data holds everything the command is expected to produce.
     */
    void verifyOutput(CommandData data) throws CommandInvocationException;

}
