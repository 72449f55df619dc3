/*
 * Runs a fixed sequence of commands in order, passing each command's returned CommandData to the
 * next. Each command's input is checked before execute and its output after. Every command that
 * completes is pushed onto a stack. On failure, rollback pops that stack and undoes the commands
 * in reverse order. A contract violation is rethrown as InvitationException code 2 without any
 * undo. Any other failure triggers rollback first.
 */
package de.gartevan.userrelations.defaultinvitationhandler.impl.command;

import de.gartevan.userrelations.invitationapi.iface.InvitationException;

import java.util.Stack;

import org.apache.log4j.Logger;

public class Invoker {

    private final I_Command[] commands;
    private final Stack<I_Command> commandStack;

    private static final Logger log = Logger.getLogger(Invoker.class);

    /**
     * Constructor.
     */
    public Invoker(final I_Command[] commands) {
        // The array is copied, so later changes to the caller's array do not change the sequence
        // run here.
        this.commands = new I_Command[commands.length];
        this.commandStack = new Stack<>();
        System.arraycopy(commands, 0, this.commands, 0, commands.length);
    }

    public CommandData invoke(final CommandData initialData) throws InvitationException {
        CommandData data = initialData;
        try {
            for (final I_Command command : this.commands) {
                command.verifyInput(data);
                data = command.execute(data);
                command.verifyOutput(data);
                // A command is pushed only after its output check passes, so a command that fails
                // inside execute is never undone by rollback.
                this.commandStack.push(command);
            }
        } catch (final CommandInvocationException e) {
            final String msg = "Input or output parameter violated. Check code. No undo is executed.";
            log.fatal(msg, e);

            throw new InvitationException(2, msg, e);

        } catch (final InvitationException e) {
            // Here data still holds the result of the last command that completed, because the
            // assignment above only happens when execute returns.
            this.rollback(data);
            throw e;
        } catch (final Exception e) {
            this.rollback(data);
            throw new InvitationException(3,
                    "Unknown excpetion occured. Trying to rollback.", e);
        }

        return data;
    }

    /**
     * Mirrors invoke in reverse: output is checked before undo and input after. The first
     * violation or InvitationException is logged and stops the loop. Commands not yet popped stay
     * on the stack, and nothing is rethrown, so the caller's original exception propagates.
     */
    protected void rollback(final CommandData rollbackData) {
        CommandData data = rollbackData;
        try {
            while (!this.commandStack.isEmpty()) {
                final I_Command command = this.commandStack.pop();
                command.verifyOutput(data);
                data = command.undo(data);
                command.verifyInput(data);
            }
        } catch (final CommandInvocationException e) {
            log.fatal("Input or output parameter violated. Check code. Undo process stopped.", e);
        } catch (final InvitationException e) {
            log.fatal("Error while undoing changes. Undo process stopped.", e);
        }

    }
}
