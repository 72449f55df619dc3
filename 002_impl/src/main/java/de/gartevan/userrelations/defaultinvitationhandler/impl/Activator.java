/*
 * Builds one InvitationBFBean from the IAM, invitation-settings and mail services and a
 * ranking-aware RepositoryBF provider, and publishes it as InvitationBF. It then publishes an
 * InvitedAccountLoginListener that holds that same bean, as I_AccountLoggedInListener. The
 * configuration is set on ConfigProvider before the bean is built. Stop unregisters in reverse
 * order, listener first.
 */
package de.gartevan.userrelations.defaultinvitationhandler.impl;

import de.gartevan.common.configuration.OsgiConfiguration;
import de.gartevan.core.osgiutils.iface.RankingAwareServiceProvider;
import de.gartevan.emailgenerator.iface.mail.MailServiceBF;
import de.gartevan.iam.iface.I_AccountLoggedInListener;
import de.gartevan.iam.iface.I_IAMService;
import de.gartevan.userrelations.defaultinvitationhandler.impl.util.ConfigProvider;
import de.gartevan.userrelations.invitationapi.iface.InvitationBF;
import de.gartevan.userrelations.invitationsettings.iface.I_InvitationSettings;
import de.gartevan.userrelations.repositoryapi.iface.RepositoryBF;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Starts the default invitation handler: the invitation service and the login tracking of invited users.
 */
public class Activator implements BundleActivator
{
	private ServiceRegistration<InvitationBF> invitationRegistration;
	private ServiceRegistration<I_AccountLoggedInListener> listenerRegistration;

	@Override
	public void start(final BundleContext context)
	{
		ConfigProvider.getInstance().setConfiguration(new OsgiConfiguration(context));

		final InvitationBFBean bean = new InvitationBFBean();
		bean.setIamService(service(context, I_IAMService.class));
		bean.setInvitationSettings(service(context, I_InvitationSettings.class));
		bean.setMailService(service(context, MailServiceBF.class));
		// Unlike the other dependencies, which are fetched once here, the repository is passed as
		// a provider object rather than as a service instance.
		bean.setRepositoryProvider(new RankingAwareServiceProvider<>(context, RepositoryBF.class));
		this.invitationRegistration = context.registerService(InvitationBF.class, bean, null);

		final InvitedAccountLoginListener listener = new InvitedAccountLoginListener();
		// The listener gets the very instance registered as InvitationBF, so login handling and
		// invitations use the same services.
		listener.setBean(bean);
		this.listenerRegistration = context.registerService(I_AccountLoggedInListener.class, listener, null);
	}

	@Override
	public void stop(final BundleContext context)
	{
		this.listenerRegistration.unregister();
		this.invitationRegistration.unregister();
	}

	private static <T> T service(final BundleContext context, final Class<T> type)
	{
		return context.getService(context.getServiceReference(type));
	}
}
