/*
 * First command of the invitation chain: creates the IAM account for the contact. It builds the
 * user from the contact address and the optional names, creates the account from a template user,
 * then updates it with profile data and validity. It marks the account with two boolean
 * attributes, writes an account information CSV entry and stores the account in `CommandData`.
 * `verifyInput` demands the contact address and `verifyOutput` a non-negative user id, while
 * `undo` removes the account by that id.
 */
package de.gartevan.userrelations.defaultinvitationhandler.impl.command;

import de.gartevan.common.configuration.OsgiConfiguration;
import de.gartevan.iam.iface.I_IAMService;
import de.gartevan.iam.iface.dmo.AttributeDMO;
import de.gartevan.iam.iface.dmo.UserAccountDMO;
import de.gartevan.iam.iface.dmo.UserDMO;
import de.gartevan.iam.iface.exception.IAMServiceException;
import de.gartevan.iam.iface.exception.PermissionException;
import de.gartevan.userrelations.defaultinvitationhandler.impl.util.ConfigProvider;
import de.gartevan.userrelations.invitationapi.iface.InvitationException;
import de.gartevan.userrelations.invitationapi.iface.InvitationParams;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CreateAccountCommand implements I_Command
{
	/**
	 * Public because `InvitationBFBean.trackLogin` reads and deletes the attribute under this same
	 * key.
	 */
	public static final String ATTRIB_KEY_INVITED_USER = "invitedUser";

	private static final String ACCOUNT_CREATION_ACTION_INVITATION = "invitedByUser";
	private static final Logger log = Logger.getLogger(CreateAccountCommand.class);

	private static final String IAM_DEFAULT_BRAND = "DefaultBrand";
	private static final int IAM_DEFAULT_REGION = 1000;
	/**
	 * Used only when the configuration has no TemplateUserId entry.
	 */
	private static final long IAM_DEFAULT_TEMPLATE_USER_ID = 3;

	private static final int IAM_DEFAULT_ORGANIZATION_ID = 1;

	private final String sessionId;
	private final I_IAMService iamService;
	private final InvitationParams optionalParams;

	public CreateAccountCommand(final I_IAMService iamService, final String sessionId, final InvitationParams optionalParams)
	{
		this.iamService = iamService;
		this.sessionId = sessionId;
		this.optionalParams = optionalParams;
	}

	@Override
	public CommandData execute(final CommandData data) throws InvitationException
	{
		final String contactAddress = data.getContactAccount().getUser().getEmail();

		final OsgiConfiguration config = ConfigProvider.getInstance().getConfiguration();
		final String language = config.get("UserRelations.DefaultInvitationHandler.Contact.Language", "de-DE");
		// A tag such as "de-DE" yields language "de" and country "DE", so `iamLanguage` becomes
		// "de_DE" and `countryId` "DE".
		final Locale locale = Locale.forLanguageTag(language);
		final long templateUserId = config.get("UserRelations.DefaultInvitationHandler.Contact.TemplateUserId", IAM_DEFAULT_TEMPLATE_USER_ID);

		final String[] names = contactAddress.split("@");
		final String firstName;
		if (StringUtils.isEmpty(this.optionalParams.getFirstName()))
		{
			firstName = names[0];
		}
		else
		{
			firstName = this.optionalParams.getFirstName();
		}
		final String lastName;
		if (StringUtils.isEmpty(this.optionalParams.getLastName()))
		{
			lastName = names[1];
		}
		else
		{
			lastName = this.optionalParams.getLastName();
		}
		final String iamLanguage = locale.getLanguage().concat("_").concat(locale.getCountry());
		// create only the user data transfer object
		final UserDMO user = new UserDMO();
		// A negative id marks the user as not yet created; the real id from `createAccount`
		// replaces it before `verifyOutput` checks for a value of at least 0.
		user.setUserOID(-1);
		user.setLogin1(contactAddress);
		user.setLogin2(contactAddress);
		user.setSex("F");
		user.setLastName(lastName);
		user.setFirstName(firstName);
		user.setEmail(contactAddress);
		user.setLanguageId(iamLanguage);
		user.setSelectedBrandId(CreateAccountCommand.IAM_DEFAULT_BRAND);
		user.setSelectedRegionId(CreateAccountCommand.IAM_DEFAULT_REGION);
		user.setOrganizationId(CreateAccountCommand.IAM_DEFAULT_ORGANIZATION_ID);
		user.setCountryId(locale.getCountry());
		// create the account from the user data
		final UserAccountDMO account = new UserAccountDMO();
		account.setUser(user);

		account.setValidFrom(System.currentTimeMillis());
		account.setValidTo(data.getValidTo());

		// Creation is keyed on the address, and an existing account with that login aborts with
		// code 4 before anything is created.
		final long id = this.createAccount(user.getLogin2(), templateUserId);
		user.setUserOID(id);
		account.setType("RegularUser");

		// The update runs before the attributes are set, so a failed update deletes the new
		// account and leaves no half-configured login behind.
		this.updateAccountWithRollback(account);
		this.markAccount(user, "updateProfile");
		this.markAccount(user, ATTRIB_KEY_INVITED_USER);

		// add entry to the account information CSV
		this.iamService.writeAccountInformationCSVEntry(user.getLogin2(), ACCOUNT_CREATION_ACTION_INVITATION, "Invited by UID: "
				+ data.getHostAccount().getUser().getUserOID());

		data.setContactAccount(account);
		return data;
	}

	private void markAccount(final UserDMO user, final String key) throws InvitationException
	{
		try
		{
			// Each marker stores the UTF-8 bytes of "true" under the type name "boolean".
			final AttributeDMO attrib = new AttributeDMO(user.getUserOID(), key, boolean.class.getName(), Boolean.toString(true).getBytes(
					"UTF-8"));
			this.iamService.setAttrib(this.sessionId, attrib);
		}
		catch (IAMServiceException | PermissionException | UnsupportedEncodingException e)
		{
			throw new InvitationException(2, e);
		}
	}

	@Override
	public CommandData undo(final CommandData data) throws InvitationException
	{
		// Relies on `execute` having stored the created account, since the id is read from the
		// contact account in data.
		final long accountId = data.getContactAccount().getUser().getUserOID();
		this.deleteAccount(accountId);
		return data;
	}

	@Override
	public void verifyInput(final CommandData data) throws CommandInvocationException
	{
		boolean correct = false;
		try
		{
			// A `NullPointerException` anywhere along the chain means some part is missing and
			// counts as no address.
			correct = data.getContactAccount().getUser().getEmail() != null;
		}
		catch (final NullPointerException e)
		{
			correct = false;
		}

		if (!correct)
		{
			throw new CommandInvocationException("Expected mail address of contact not set.");
		}
	}

	@Override
	public void verifyOutput(final CommandData data) throws CommandInvocationException
	{
		boolean correct = false;
		try
		{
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
	}

	private long createAccount(final String login, final long templateUserId) throws InvitationException
	{
		if (this.isExistingAccount(login))
		{
			final String msg = String.format("Account %s already exists.", login);
			throw new InvitationException(4, msg);
		}

		long id = 0;
		try
		{
			id = this.iamService.createAccount(this.sessionId, login, false, templateUserId);
		}
		catch (IAMServiceException | PermissionException e)
		{
			throw new InvitationException(2, "Creating account failed.", e);
		}
		return id;
	}

	/**
	 * A null user and IAM error code 1 both mean the login is free; any other IAM or permission
	 * failure becomes code 2.
	 */
	private boolean isExistingAccount(final String login) throws InvitationException
	{
		boolean exists = false;
		try
		{
			final UserDMO user = this.iamService.getUserByLogin(this.sessionId, login);
			exists = (user != null);
		}
		catch (final IAMServiceException e)
		{
			// error code 1 means the user was not found
			if (e.getErrorCode() != 1L)
			{
				throw new InvitationException(2, "Checking if account already exists failed.", e);
			}
		}
		catch (final PermissionException e)
		{
			throw new InvitationException(2, "Checking if account already exists failed.", e);
		}
		return exists;
	}

	/**
	 * If the delete after a failed update also fails, that is logged as fatal, and the original
	 * update exception is still the one thrown.
	 */
	private void updateAccountWithRollback(final UserAccountDMO account) throws InvitationException
	{
		try
		{
			this.updateAccount(account);
		}
		catch (final InvitationException e)
		{
			try
			{
				this.deleteAccount(account.getUser().getUserOID());
			}
			catch (final InvitationException e2)
			{
				log.fatal("Deleting account, after updating account exception, failed.", e2);
			}
			throw e;
		}
	}

	private void updateAccount(final UserAccountDMO account) throws InvitationException
	{
		try
		{
			this.iamService.updateAccount(this.sessionId, account);
		}
		catch (IAMServiceException | PermissionException e)
		{
			throw new InvitationException(2, "Updating account failed.", e);
		}
	}

	/**
	 * Removes the IAM user by OID with the shared admin session; failures are reported as code 2.
	 */
	private void deleteAccount(final long accountId) throws InvitationException
	{
		try
		{
			this.iamService.removeUser(this.sessionId, accountId);
		}
		catch (IAMServiceException | PermissionException e)
		{
			throw new InvitationException(2, "Account of contact cannot be deleted.", e);
		}
	}
}
