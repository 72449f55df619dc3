/*
 * Has the IAM service generate a password for the contact user's login and mail it out. The mail
 * uses the password subject and message templates, the configured sender and an empty value map.
 * Either IAMServiceException or PasswordException becomes InvitationException code 2. undo is a
 * no-op, so a generated and mailed password is not reverted during rollback. Only the contact user
 * is required as input.
 */
package de.gartevan.userrelations.defaultinvitationhandler.impl.command;

import de.gartevan.common.configuration.OsgiConfiguration;
import de.gartevan.iam.iface.I_IAMService;
import de.gartevan.iam.iface.dmo.UserDMO;
import de.gartevan.iam.iface.exception.IAMServiceException;
import de.gartevan.passwordvalidation.api.iface.PasswordException;
import de.gartevan.userrelations.defaultinvitationhandler.impl.util.ConfigProvider;
import de.gartevan.userrelations.invitationapi.iface.InvitationException;

import java.util.HashMap;
import java.util.Map;

public class SendPasswordMailCommand implements I_Command {

    private I_IAMService iamService;

    /**
     * Constructor.
     */
    public SendPasswordMailCommand(final I_IAMService iamService) {
        this.iamService = iamService;

    }

    @Override
    public CommandData execute(final CommandData data) throws InvitationException {
        final UserDMO contactUser = data.getContactAccount().getUser();

        final OsgiConfiguration config = ConfigProvider.getInstance().getConfiguration();
        final String from = config.get("UserRelations.DefaultInvitationHandler.Mail.From", "");
        // The subject and message template ids are formed by appending ".subject" and ".message"
        // to this base id.
        final String template = "de.gartevan.userrelations.defaultinvitationhandler.password";
        final Map<String, Object> values = new HashMap<>();

        try {
            this.iamService.generatePasswordAndSendMail(contactUser.getLogin2(), template + ".subject", template + ".message",
                    values, from);
        } catch (IAMServiceException | PasswordException e) {
            // Invoker treats code 2 from execute as an ordinary failure and undoes the earlier
            // commands.
            throw new InvitationException(2,
                    "Sending password mail failed.", e);
        }

        return data;
    }

    @Override
    public CommandData undo(final CommandData data) throws InvitationException {
        // The password mail cannot be unsent, therefore nothing is done here.
        return data;
    }

    @Override
    public void verifyInput(final CommandData data) throws CommandInvocationException {
        // A null contact account or a null user both end in the same CommandInvocationException,
        // because the NullPointerException from the getter chain is caught below.
        boolean correct = false;
        try {
            // try-catch-block necessary, otherwise unchecked NullPointerException may occur
            correct = (data.getContactAccount().getUser() != null);
        } catch (final NullPointerException e) {
            correct = false;
        }

        if (!correct) {
            throw new CommandInvocationException("Expected contact user not set.");
        }
    }

    @Override
    public void verifyOutput(final CommandData data) throws CommandInvocationException {
        // There is no output expected from SendPasswordMailCommand. Hence, there is nothing to verify.
    }
}
