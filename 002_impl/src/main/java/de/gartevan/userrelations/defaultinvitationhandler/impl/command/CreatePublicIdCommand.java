/*
 * Builds a contact's public ID and stores it in the IAM service as a user attribute. The ID is a
 * random letters-and-digits head followed by the URL-safe Base64 form of the user OID's decimal
 * string. execute writes the attribute and only then sets the ID on the CommandData. undo deletes
 * the same key and type for the same user and clears the ID. verifyInput requires a user OID of at
 * least zero on the contact account, and verifyOutput requires the ID to be set.
 */
package de.gartevan.userrelations.defaultinvitationhandler.impl.command;

import de.gartevan.common.configuration.OsgiConfiguration;
import de.gartevan.iam.iface.I_IAMService;
import de.gartevan.iam.iface.dmo.AttributeDMO;
import de.gartevan.iam.iface.exception.IAMServiceException;
import de.gartevan.iam.iface.exception.PermissionException;
import de.gartevan.userrelations.defaultinvitationhandler.impl.util.ConfigProvider;
import de.gartevan.userrelations.invitationapi.iface.InvitationException;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.RandomStringUtils;

/**
 * {@link I_Command} implementation to create a publicContactId of the contact. This is achieved by
 * concatenating a random String with a base64 encoded version of the contact's user id.
 * The length of the random String is set by the config-parameter
 * 'UserRelations.DefaultInvitationHandler.Contact.PublicIdLength' (default: 25).
 */
public class CreatePublicIdCommand implements I_Command {

    private static final int DEFAULT_PUBLIC_ID_LENGTH = 25;
    /**
     * The same key and type pair is written by execute and deleted by undo, so both must stay in
     * step.
     */
    private static final String ATTRIBUTE_PUBLIC_ID_KEY = "UserRelations.DefaultInvitationHandler.PublicID";
    private static final String ATTRIBUTE_PUBLIC_ID_TYPE = String.class.getName();
    private static final String ENCODING_CHARSET = "UTF-8";
    /**
     * One shared SecureRandom feeds every random head.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final I_IAMService iamService;
    private final String sessionId;

    /**
     * Constructor.
     */
    public CreatePublicIdCommand(final I_IAMService iamService, final String sessionId) {
        this.iamService = iamService;
        this.sessionId = sessionId;
    }

    @Override
    public CommandData execute(final CommandData data) throws InvitationException {
        final OsgiConfiguration config = ConfigProvider.getInstance().getConfiguration();
        final int length = config.get("UserRelations.DefaultInvitationHandler.Contact.PublicIdLength",
                DEFAULT_PUBLIC_ID_LENGTH);
        // Letters and digits only, with the configured length (25 by default), so the Base64 tail
        // always starts at that fixed offset.
        final String publicIdHead = RandomStringUtils.random(length, 0, 0, true, true, null, RANDOM);

        final long userId = data.getContactAccount().getUser().getUserOID();
        final String userIdStr = String.valueOf(userId);
        // The true argument selects URL-safe output, which avoids '+' and '/' and leaves out '='
        // padding.
        final Base64 base64 = new Base64(true);
        // Example: OID 42 gives the string "42", the bytes 0x34 0x32 and the encoding "NDI".
        String publicIdTail = base64.encodeAsString(convert(userIdStr));
        // Remove line separators and other white space from the encoded ID
        publicIdTail = publicIdTail.replaceAll("\\s", "");

        // With the default length, a 25-character head plus "NDI" gives a 28-character ID.
        final String publicId = publicIdHead.concat(publicIdTail);

        final AttributeDMO attribute = new AttributeDMO();
        attribute.setKey(ATTRIBUTE_PUBLIC_ID_KEY);
        attribute.setType(ATTRIBUTE_PUBLIC_ID_TYPE);
        attribute.setUserOID(userId);
        // The attribute value is the UTF-8 bytes of the whole ID, not only the encoded tail.
        attribute.setValue(convert(publicId));
    
        try {
            // If this write fails, the ID is never set on data, so verifyOutput would reject the
            // result.
            this.iamService.setAttrib(this.sessionId, attribute);
        } catch (IAMServiceException | PermissionException e) {
            throw new InvitationException(2,
                    "Writing the public contact ID failed.", e);
        }

        data.setPublicContactId(publicId);
        return data;
    }

    @Override
    public CommandData undo(final CommandData data) throws InvitationException {
        try {
            // The user OID is read again from data, so data must still hold the contact account
            // when undo runs.
            this.iamService.deleteAttrib(this.sessionId, data.getContactAccount().getUser().getUserOID(),
                    ATTRIBUTE_PUBLIC_ID_KEY, ATTRIBUTE_PUBLIC_ID_TYPE);
        } catch (IAMServiceException | PermissionException e) {
            throw new InvitationException(2,
                    "Deleting the public contact ID failed.", e);
        }

        data.setPublicContactId(null);
        return data;
    }

    @Override
    public void verifyInput(final CommandData data) throws CommandInvocationException {
        boolean correct = false;
        try {
            // A missing account or user raises a NullPointerException, which is treated as invalid
            // input. OID zero passes.
            correct = (data.getContactAccount().getUser().getUserOID() >= 0);
        } catch (final NullPointerException e) {
            correct = false;
        }

        if (!correct) {
            throw new CommandInvocationException(
                    "Expected ID of contact account not set.");
        }
    }

    @Override
    public void verifyOutput(final CommandData data) throws CommandInvocationException {
        if (data.getPublicContactId() == null) {
            throw new CommandInvocationException(
                    "Expected public contact ID not set.");
        }
    }

    /**
     * Every JVM must support UTF-8, yet the checked exception still has to be caught and is
     * wrapped like the IAM failures.
     */
    private byte[] convert(final String data) throws InvitationException {
        try {
            return data.getBytes(ENCODING_CHARSET);
        } catch (final UnsupportedEncodingException e) {
            throw new InvitationException(2,
                    "Converting string to byte array failed.", e);
        }
    }

}
