/*
 * Sends an invitation email to the contact user through the mail service, using fixed subject and
 * message template ids. execute reads the sender, login link, language and application name from
 * the shared configuration and fills the template values from the contact user, the host user and
 * the optional message. A MailException becomes InvitationException code 2. undo does nothing, so
 * a mail already sent stays sent when Invoker rolls back. verifyInput requires both the contact
 * user and the host user.
 */
package de.gartevan.userrelations.defaultinvitationhandler.impl.command;

import de.gartevan.common.configuration.OsgiConfiguration;
import de.gartevan.emailgenerator.iface.mail.MailException;
import de.gartevan.emailgenerator.iface.mail.MailServiceBF;
import de.gartevan.iam.iface.dmo.UserDMO;
import de.gartevan.userrelations.defaultinvitationhandler.impl.util.ConfigProvider;
import de.gartevan.userrelations.invitationapi.iface.InvitationException;
import de.gartevan.userrelations.invitationapi.iface.InvitationParams;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * {@link I_Command} implementation to send an invitation email to the contact,
 * using the {@link MailServiceBF}.
 */
public class SendMailCommand implements I_Command {

    private final MailServiceBF mailService;
    /**
     * Only its message is used, and only when that message is non-empty.
     */
    private InvitationParams optionalParams;

    /**
     * Constructor.
     */
    public SendMailCommand(final MailServiceBF mailService, final InvitationParams optionalParams) {
        this.mailService = mailService;
        this.optionalParams = optionalParams;
    }

    @Override
    public CommandData execute(final CommandData data) throws InvitationException {
        final UserDMO contactUser = data.getContactAccount().getUser();
        final UserDMO hostUser = data.getHostAccount().getUser();

        final OsgiConfiguration config = ConfigProvider.getInstance().getConfiguration();
        final String from = config.get("UserRelations.DefaultInvitationHandler.Mail.From", "");
        // The mail always has exactly one recipient, the contact's email.
        final Set<String> to = Collections.singleton(contactUser.getEmail());
        final String subjectTemplateId = "de.gartevan.userrelations.defaultinvitationhandler.invitation.subject";
        final String messageTemplateId = "de.gartevan.userrelations.defaultinvitationhandler.invitation.message";
        final String link = config.get("UserRelations.DefaultInvitationHandler.Contact.LoginLink");
        final String language = config.get("UserRelations.DefaultInvitationHandler.Contact.Language", "de-DE");
        // The configured tag defaults to "de-DE", which forLanguageTag turns into a
        // German-language, Germany-region locale that is passed to sendMail.
        final Locale locale = Locale.forLanguageTag(language);
        final String applicationName = config.get("UserRelations.DefaultInvitationHandler.Contact.Application", "");

        final Map<String, Object> values = new HashMap<>();
        // split("@") puts the text before the first '@' at index 0 and the following segment at
        // index 1.
        final String mailSplit[] = contactUser.getEmail().split("@");
        // A first name that equals the email's local part is sent as an empty string instead of
        // being repeated in the greeting.
        if (mailSplit[0].equals(contactUser.getFirstName())) {
            values.put("recipientFirstname", "");
        } else {
            values.put("recipientFirstname", contactUser.getFirstName());
        }

        // Likewise, a last name equal to the segment after the '@' is blanked.
        if (mailSplit[1].equals(contactUser.getLastName())) {
            values.put("recipientLastname", "");
        } else {
            values.put("recipientLastname", contactUser.getLastName());
        }
        
        // StringUtils.isEmpty is true for both null and "", so in either case the "message" key is
        // left out of the map entirely.
        if(!StringUtils.isEmpty(this.optionalParams.getMessage()))
        values.put("message", this.optionalParams.getMessage());
        values.put("hostName", hostUser.getFirstName() + " " + hostUser.getLastName());
        values.put("applicationName", applicationName);
        values.put("link", link);
        // The login is lower-cased before it is inserted into the mail.
        values.put("login", contactUser.getLogin2().toLowerCase());
        

        try {
            this.mailService.sendMail(from, to, subjectTemplateId, messageTemplateId, values, locale);
        } catch (final MailException e) {
            throw new InvitationException(2,
                    "Sending mail failed.", e);
        }

        return data;
    }

    @Override
    public CommandData undo(final CommandData data) throws InvitationException {
        // The mail cannot be unsent, therefore nothing is done here.
        return data;
    }

    @Override
    public void verifyInput(final CommandData data) throws CommandInvocationException {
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
        
        try {
            // try-catch-block necessary, otherwise unchecked NullPointerException may occur
            correct = (data.getHostAccount().getUser() != null);
        } catch (final NullPointerException e) {
            correct = false;
        }

        if (!correct) {
            throw new CommandInvocationException("Expected host user not set.");
        }
    }

    @Override
    public void verifyOutput(final CommandData data) throws CommandInvocationException {
        // There is no output expected from SendMailCommand. Hence, there is nothing to verify.
    }
}
