/*
 * Invites a contact by e-mail on behalf of a host user. `invite` normalises the optional params,
 * checks inputs, services and the host's right to invite, then runs four commands in a fixed order
 * through an `Invoker` on one shared `CommandData`: create account, add relation, send mail, send
 * password mail. Afterwards it writes a user comment on the new account and returns its
 * identifier. All IAM calls share one admin session cached in this bean, which `getSessionId`
 * keeps alive or renews. The services arrive through setters, and `checkPreconditions` rejects an
 * invitation with code 2 while any of the four it checks is missing.
 */
package de.gartevan.userrelations.defaultinvitationhandler.impl;

import de.gartevan.common.configuration.OsgiConfiguration;
import de.gartevan.core.osgiutils.iface.RankingAwareServiceProvider;
import de.gartevan.emailgenerator.iface.mail.MailServiceBF;
import de.gartevan.iam.iface.I_IAMService;
import de.gartevan.iam.iface.auth.AuthenticationTicketHelper;
import de.gartevan.iam.iface.dmo.AttributeDMO;
import de.gartevan.iam.iface.dmo.AuthenticationTicketDMO;
import de.gartevan.iam.iface.dmo.UserAccountDMO;
import de.gartevan.iam.iface.dmo.UserDMO;
import de.gartevan.iam.iface.exception.IAMServiceException;
import de.gartevan.iam.iface.exception.PermissionException;
import de.gartevan.userrelations.defaultinvitationhandler.impl.command.AddRelationCommand;
import de.gartevan.userrelations.defaultinvitationhandler.impl.command.CommandData;
import de.gartevan.userrelations.defaultinvitationhandler.impl.command.CreateAccountCommand;
import de.gartevan.userrelations.defaultinvitationhandler.impl.command.I_Command;
import de.gartevan.userrelations.defaultinvitationhandler.impl.command.Invoker;
import de.gartevan.userrelations.defaultinvitationhandler.impl.command.SendMailCommand;
import de.gartevan.userrelations.defaultinvitationhandler.impl.command.SendPasswordMailCommand;
import de.gartevan.userrelations.defaultinvitationhandler.impl.util.ConfigProvider;
import de.gartevan.userrelations.defaultinvitationhandler.impl.util.IdUtil;
import de.gartevan.userrelations.invitationapi.iface.InvitationBF;
import de.gartevan.userrelations.invitationapi.iface.InvitationException;
import de.gartevan.userrelations.invitationapi.iface.InvitationParams;
import de.gartevan.userrelations.invitationsettings.iface.I_InvitationSettings;
import de.gartevan.userrelations.repositoryapi.iface.RepositoryBF;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.apache.commons.validator.routines.EmailValidator;
import org.apache.log4j.Logger;
import org.zkoss.util.resource.Labels;

public class InvitationBFBean implements InvitationBF
{
	private static final Logger log = Logger.getLogger(InvitationBFBean.class);
	private static final Logger TRACKING_LOGGER = Logger.getLogger("usertracking");
	/**
	 * Length of the default validity window, used whenever the caller supplies no positive
	 * validTo.
	 */
	private static final int VALID_TO_DEFAULT_DAYS = 10;
	private static final long serialVersionUID = 8432224814636690212L;

	/**
	 * The service references are transient, so after deserialization they are null until the
	 * setters run again.
	 */
	private transient I_IAMService iamService = null;
	private transient RankingAwareServiceProvider<RepositoryBF> repositoryProvider = null;
	private transient MailServiceBF mailService = null;
	private transient I_InvitationSettings invitationSettings = null;

	/**
	 * Admin IAM session shared by every call on this bean; it is read and replaced only inside the
	 * synchronized `getSessionId`.
	 */
	private String iamSessionId = null;

	@Override
	public String invite(final String host, final String contactAddress) throws InvitationException
	{
		return invite(host, contactAddress, null);
	}

	private long getDefaultValidTo()
	{
		// Ten days convert to 864,000,000 ms, so the default expiry lies exactly ten days after
		// the current time.
		return System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(VALID_TO_DEFAULT_DAYS, TimeUnit.DAYS);
	}

	@Override
	public String invite(final String host, final String contactAddress, InvitationParams optionalParams)
			throws InvitationException
	{
		// Params are normalised first, so the commands and `getValidTo` below never see null or a
		// missing expiry.
		optionalParams = prepareParams(optionalParams);

		// Preconditions run first because the functional checks already call the IAM service that
		// `checkPreconditions` verifies.
		checkPreconditions(host, contactAddress);
		checkFunctionalConditions(host, contactAddress);

		final RepositoryBF repository = this.repositoryProvider.get();
		final String sessionId = this.getSessionId();

		final I_Command createAccount = new CreateAccountCommand(this.iamService, sessionId, optionalParams);
		final I_Command addRelation = new AddRelationCommand(repository);
		final I_Command sendMail = new SendMailCommand(this.mailService, optionalParams);
		final I_Command sendPassword = new SendPasswordMailCommand(this.iamService);

		// The contact account in this data holds only the e-mail address; `CreateAccountCommand`
		// replaces it with the created account, whose id is read below.
		CommandData data = this.createInitialData(sessionId, host, contactAddress, optionalParams.getValidTo());

		// The array order is the execution order, and account creation comes first since the later
		// steps work on the contact account it produces.
		final I_Command[] commands = { createAccount, addRelation, sendMail, sendPassword };
		final Invoker invoker = new Invoker(commands);
		data = invoker.invoke(data);

		final long id = data.getContactAccount().getUser().getUserOID();

		final String[] labelData = { data.getContactAccount().getUser().getLogin1(),
				data.getHostAccount().getUser().getLogin1() };
		// A failed comment is only logged, so the invitation still counts as successful and its
		// identifier is returned.
		try
		{
			this.iamService.addUserComment(sessionId, id, "",
					Labels.getLabel("userrelations.defaultinvitationhandler.text", labelData));
		}
		catch (IAMServiceException | PermissionException e)
		{
			log.error("Could not write user comment", e);
		}

		return IdUtil.convertToIdentifier(id);
	}

	private InvitationParams prepareParams(InvitationParams optionalParams)
	{
		InvitationParams params = optionalParams;
		if (params == null)
		{
			params = new InvitationParams();
		}
		// A validTo of zero or less counts as unset; the default is written into the caller's own
		// params object.
		if (params.getValidTo() <= 0L)
		{
			final long defaultTimestamp = this.getDefaultValidTo();
			params.setValidTo(defaultTimestamp);
		}
		return params;
	}

	@Override
	public boolean isValidContact(final String contactAddress)
	{
		// Passing false to `getInstance` disallows local addresses, so only addresses with a
		// regular domain pass.
		final EmailValidator validator = EmailValidator.getInstance(false);
		return validator.isValid(contactAddress);
	}

	/**
	 * Null host or contact raises `IllegalArgumentException`, not `InvitationException`; each
	 * missing service raises code 2.
	 */
	protected void checkPreconditions(final String host, final String contactAddress) throws InvitationException
	{
		if (host == null)
		{
			throw new IllegalArgumentException("host must not be null");
		}
		if (contactAddress == null)
		{
			throw new IllegalArgumentException("contactAddress must not be null");
		}

		if (this.iamService == null)
		{
			throw new InvitationException(2, "IAM service not available.");
		}
		if (this.repositoryProvider == null)
		{
			throw new InvitationException(2, "User relation repository provider not available.");
		}
		if (this.repositoryProvider.get() == null)
		{
			throw new InvitationException(2, "User relation repository not available.");
		}
		if (this.mailService == null)
		{
			throw new InvitationException(2, "Mail service not available.");
		}
	}

	/**
	 * Returns false for a null host and throws code 1 for an unknown host. Without an invitation
	 * limit any known host may invite. With a limit, it returns true on the first permitted group
	 * the host belongs to; an empty group list therefore yields false, and IAM failures become
	 * code 2.
	 */
	@Override
	public boolean canInvite(final String host) throws InvitationException
	{
		if (host != null)
		{
			final String sessionId = this.getSessionId();
			final UserAccountDMO account = this.getAccount(sessionId, host);
			if (account == null)
			{
				throw new InvitationException(1, "Host unknown.");
			}
			final long userId = account.getUser().getUserOID();

			final boolean invitationLimited = this.invitationSettings.isInvitationLimited();
			if (!invitationLimited)
			{
				return true;
			}
			else
			{
				final Collection<Long> permittedGroupIds = this.invitationSettings.getPermittedGroupIds();
				for (final Long groupId : permittedGroupIds)
				{
					try
					{
						if (this.iamService.isUserMemberOfGroup(userId, groupId.longValue()))
						{
							return true;
						}
					}
					catch (final IAMServiceException e)
					{
						throw new InvitationException(2, e);
					}
				}
			}
		}
		return false;
	}

	/**
	 * Error codes follow the order of the checks: invalid address 0, unknown host 1, host not
	 * allowed 5.
	 */
	protected void checkFunctionalConditions(final String host, final String contactAddress) throws InvitationException
	{
		if (!this.isValidContact(contactAddress))
		{
			throw new InvitationException(0, "Not a valid e-mail-address: "
					+ contactAddress);
		}
		final String sessionId = this.getSessionId();
		final UserAccountDMO account = this.getAccount(sessionId, host);
		if (account == null)
		{
			throw new InvitationException(1, "Host unknown.");
		}
		if (!this.canInvite(host))
		{
			throw new InvitationException(5, "User " + host
					+ " is not allowed to invite");
		}
	}

	/**
	 * The host account is fetched again here, so the data carries the full account whose user id
	 * `CreateAccountCommand` writes into its CSV entry.
	 */
	protected CommandData createInitialData(final String sessionId, final String host, final String contactAddress,
											final long validTo) throws InvitationException
	{
		final CommandData data = new CommandData();

		data.setHostAccount(this.getAccount(sessionId, host));

		final UserDMO user = new UserDMO();
		user.setEmail(contactAddress);
		final UserAccountDMO account = new UserAccountDMO();
		account.setUser(user);
		data.setContactAccount(account);
		data.setValidTo(validTo);

		return data;
	}

	/**
	 * The identifier is turned into an IAM user OID by `IdUtil`. Conversion or lookup failures
	 * become code 1, while a null result is passed through for callers to treat as unknown host.
	 */
	private UserAccountDMO getAccount(final String sessionId, final String identifier) throws InvitationException
	{
		UserAccountDMO account = null;
		try
		{
			final long oid = IdUtil.convertToIamUserOid(identifier);
			account = this.iamService.getAccountById(sessionId, oid);
		}
		catch (IAMServiceException | PermissionException | NumberFormatException e)
		{
			throw new InvitationException(1, "Getting account " + identifier
					+ " failed.", e);
		}

		return account;
	}

	/**
	 * Reuses the cached session while `touch` accepts it; if none is cached or `touch` throws, it
	 * logs in again with the admin credentials from configuration, whose default is empty.
	 * Synchronisation stops concurrent callers from each logging in and overwriting the cached id.
	 */
	private synchronized String getSessionId() throws InvitationException
	{
		boolean createNewSession = false;
		if (this.iamSessionId == null)
		{
			createNewSession = true;
		}
		else
		{
			try
			{
				this.iamService.touch(this.iamSessionId);
			}
			catch (final IAMServiceException e)
			{
				createNewSession = true;
			}
		}

		if (createNewSession)
		{
			final OsgiConfiguration config = ConfigProvider.getInstance().getConfiguration();
			final String username = config.get("UserRelations.DefaultInvitationHandler.Admin.User", "");
			final String password = config.get("UserRelations.DefaultInvitationHandler.Admin.Password", "");

			final AuthenticationTicketDMO authTicket = AuthenticationTicketHelper.newUserPasswordTicket(username, password);
			try
			{
				this.iamSessionId = this.iamService.login(authTicket);
			}
			catch (final PermissionException e)
			{
				throw new InvitationException(2, "Creating IAM session failed.", e);
			}
		}

		return this.iamSessionId;
	}

	/**
	 * Checks for the invited-user attribute set at account creation. It writes a tracking line
	 * when the attribute has a value and then deletes the attribute, so later logins find nothing
	 * to track. Every failure is logged and never thrown to the caller.
	 */
	protected void trackLogin(final UserAccountDMO account)
	{
		try
		{
			final String sessionId = this.getSessionId();
			// only track if the attribute is found and has a value
			final AttributeDMO attrib = this.iamService.getAttribPreventException(sessionId, account.getUser()
					.getUserOID(), CreateAccountCommand.ATTRIB_KEY_INVITED_USER, boolean.class.getName(), true);
			if (attrib != null)
			{
				final byte[] value = attrib.getValue();
				if (value != null)
				{
					TRACKING_LOGGER.info(this.getUserTrackingLine("Login", "Invitation mail"));
				}
				this.iamService.deleteAttrib(sessionId, account.getUser().getUserOID(), CreateAccountCommand.ATTRIB_KEY_INVITED_USER,
						boolean.class.getName());
			}

		}
		catch (IAMServiceException | PermissionException | InvitationException e)
		{
			log.fatal("Unable to track login", e);
		}
	}

	/**
	 * Produces comma-separated fields, for example
	 * "1700000000000,nosessionid,Registration,Login,Invitation mail".
	 */
	private String getUserTrackingLine(final String action, final String actionSource)
	{
		final StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(System.currentTimeMillis());
		stringBuilder.append(",");
		stringBuilder.append("nosessionid");
		stringBuilder.append(",");
		stringBuilder.append("Registration");
		stringBuilder.append(",");
		stringBuilder.append(action);
		stringBuilder.append(",");
		stringBuilder.append(actionSource);
		return stringBuilder.toString();
	}

	public void setIamService(final I_IAMService iamService)
	{
		this.iamService = iamService;
	}

	public void setInvitationSettings(final I_InvitationSettings invitationSettings)
	{
		this.invitationSettings = invitationSettings;
	}

	public void setRepositoryProvider(final RankingAwareServiceProvider repositoryProvider)
	{
		this.repositoryProvider = repositoryProvider;
	}

	public void setMailService(final MailServiceBF mailService)
	{
		this.mailService = mailService;
	}
}
