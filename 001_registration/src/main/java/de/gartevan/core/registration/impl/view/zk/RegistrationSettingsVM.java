/*
 * A ZK view model for the registration settings page. init reads the "core.registration" values,
 * the German and English label texts, and the invitation settings into bindable fields. It also
 * reads the stored user and group id lists and resolves them through the IAM service into
 * multi-select list models, where the selection marks what is stored. checkSettingsAccess then
 * sets the flags that lock parts of the page. The "saveApplicationSettings" global command writes
 * every field back, re-registers the label locator and reports the outcome through the page
 * callback. It does nothing but report an error unless init got through without a store failure.
 */
package de.gartevan.core.registration.impl.view.zk;

import de.gartevan.common.configuration.page.I_ConfigurationPageCallback;
import de.gartevan.core.customizing.api.iface.CustomizingDataProviderBF;
import de.gartevan.core.keyvaluestore.iface.KeyValueStoreBF;
import de.gartevan.core.keyvaluestore.iface.StoreException;
import de.gartevan.core.keyvaluestore.iface.ValueNotSupportedException;
import de.gartevan.core.portal.annotation.InjectSCContext;
import de.gartevan.core.portal.annotation.InjectService;
import de.gartevan.core.portal.annotation.ZKVisible;
import de.gartevan.core.portal.context.SCContext;
import de.gartevan.core.registration.impl.constraint.DefaultValidityIntboxConstraint;
import de.gartevan.core.registration.impl.logic.IdUtil;
import de.gartevan.iam.iface.I_IAMService;
import de.gartevan.iam.iface.dmo.UserDMO;
import de.gartevan.iam.iface.dmo.UserGroupDMO;
import de.gartevan.iam.iface.exception.IAMServiceException;
import de.gartevan.iam.iface.exception.PermissionException;
import de.gartevan.iam.iface.util.UserDMOUtil;
import de.gartevan.iam.iface.util.UserGroupDMOUtil;
import de.gartevan.userrelations.invitationsettings.iface.I_InvitationSettings;
import de.gartevan.userrelations.invitationsettings.iface.InvitationSettingException;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.bind.annotation.GlobalCommand;
import org.zkoss.bind.annotation.Init;
import org.zkoss.util.resource.Labels;
import org.zkoss.zul.ListModelList;

/**
 * Binds the GUI to the registration settings.
 */
@ZKVisible
public class RegistrationSettingsVM {

	private static final Logger log = Logger.getLogger(RegistrationSettingsVM.class);

	/**
	 * Holds three kinds of data: the "core.registration" section, the "labels_de" and "labels_en"
	 * label sections, and the id lists read and written through IdUtil.
	 */
	@InjectService
	private KeyValueStoreBF store;

	@InjectService
	private I_IAMService iamService;
	
	@InjectService
	private I_InvitationSettings invitationSettings;
	
	@InjectSCContext
	private SCContext scContext;
	
	@InjectService
	private CustomizingDataProviderBF customizingDataProvider;

	/**
	 * Loaded from "user.validity" by unboxing an Integer, so init expects that key, and every key
	 * it reads as Boolean, to hold a value.
	 */
	private int defaultValidity;
	private boolean enabled;
	private boolean scriptEnabled;
	private boolean htmlEnabled;
	private boolean invitationLimited;
	private boolean autoRelease;
	private boolean loginEqualsMail;


	private String buttonDE;
	private String buttonEN;
	private String progress1DE;
	private String progress1EN;
	private String termsAcceptedDE;
	private String termsAcceptedEN;

	private static final String REG_BUTTON = "registration.button";
	private static final String REG_PROGRESS = "registration.progress";
	private static final String REG_TERMS_ACCEPTED = "terms_accepted";

	private String script;
	private String html;
	private String css;

	private ListModelList<UserGroupDMO> defaultGroups;
	private ListModelList<UserGroupDMO> invitationGroups;

	private ListModelList<UserDMO> usersToNotify;
	/**
	 * Kept in whole days for the page, while the invitation settings service works in
	 * milliseconds; init and saveInvitationSettings convert between the two.
	 */
	private long maxValidityInterval;
	/**
	 * Set true only as the last step of init, after every store read succeeded. save checks it so
	 * that fields still holding defaults or nulls from a failed init never overwrite stored
	 * values.
	 */
	private boolean settingsLoaded;

//	#region Customizing
	private boolean hasFullApplicationSettingsAccess = false;

	/**
	 * Every area starts locked. With the application settings access right, checkSettingsAccess
	 * only sets hasFullApplicationSettingsAccess and leaves these flags at true; otherwise each
	 * flag takes the customizing provider's answer for its setting key.
	 */
	private boolean isWorkflowProhibited = true;
	private boolean isTermsAcceptedProhibited = true;
	private boolean isButonNameProhibited = true;
	private boolean isAdditionalJavascriptProhibited = true;
	private boolean isAdditionalHtmlProhibited = true;

//	#endregion

	

	@Init
	public void init() {
		try {
			enabled = (Boolean) store.get("core.registration", "registration.enabled");
			loginEqualsMail = (Boolean) store.get("core.registration", "registration.mail_as_login");
			scriptEnabled = (Boolean) store.get("core.registration", "script.enabled");
			script = (String) store.get("core.registration", "script");
			htmlEnabled = (Boolean) store.get("core.registration", "html.enabled");
			html = (String) store.get("core.registration", "html");
			css = (String) store.get("core.registration", "css");
			defaultValidity = (Integer) store.get("core.registration", "user.validity");
			invitationLimited = invitationSettings.isInvitationLimited();
			autoRelease = (Boolean) store.get("core.registration", "automatic_release");
			
			
			// DAYS.convert truncates toward zero, so a stored 129,600,000 ms (1.5 days) shows as
			// 1, and saving it writes back 86,400,000 ms.
			maxValidityInterval = TimeUnit.DAYS.convert(invitationSettings.getMaxValidityInterval(), TimeUnit.MILLISECONDS);


			buttonDE = (String) store.get("labels_de", REG_BUTTON);
			buttonEN = (String) store.get("labels_en", REG_BUTTON);
			progress1DE = (String) store.get("labels_de", REG_PROGRESS);
			progress1EN = (String) store.get("labels_en", REG_PROGRESS);
			termsAcceptedDE = (String) store.get("labels_de", REG_TERMS_ACCEPTED);
			termsAcceptedEN = (String) store.get("labels_en", REG_TERMS_ACCEPTED);
			

			// Users are resolved with the current session id; adding them to a HashSet drops any
			// user returned twice before the model is filled.
			long[] userIds = IdUtil.read(store, "users_to_notify");
			try {
				final UserDMO[] usersByIds = iamService.getUsersByIds(scContext.getSessionId(), userIds);
				// The model holds exactly the stored users, all of them selected, so an untouched
				// save writes the same ids back.
				usersToNotify = new UserListModel(scContext.getSessionId(), iamService);
				Set<UserDMO> users = new HashSet<>();
				for (UserDMO user : usersByIds) {
					users.add(user);
				}
				usersToNotify.setMultiple(true);
				usersToNotify.addAll(users);
				usersToNotify.setSelection(users);
			} catch (IAMServiceException | PermissionException e) {
				log.error("Unable to load users", e);
			}
			// Runs only after all store reads above succeeded, because a StoreException jumps
			// straight to the outer catch and leaves settingsLoaded false.
			initGroups();
			checkSettingsAccess();
			settingsLoaded = true;
		} catch (StoreException e) {
			log.fatal("Unable to initialize settings values", e);
		}
	}

	/**
	 * Decides which parts of the page the current user may edit, using the setters so the bound
	 * properties change.
	 */
	private void checkSettingsAccess() {
		if (customizingDataProvider.hasApplicationSettingsAccessRight()) {
			setHasFullApplicationSettingsAccess(true);
		} else {
			setWorkflowProhibited(customizingDataProvider.isSettingProhibited("settings.registration.workflow"));
			setTermsAcceptedProhibited(customizingDataProvider.isSettingProhibited("settings.registration.terms_accepted"));
			setButonNameProhibited(customizingDataProvider.isSettingProhibited("settings.registration.button_name"));
			setAdditionalJavascriptProhibited(customizingDataProvider.isSettingProhibited("settings.registration.javascript"));
			setAdditionalHtmlProhibited(customizingDataProvider.isSettingProhibited("settings.registration.html"));
		}
	}

	/**
	 * Builds both group models from one getAllGroups call. Each model gets every group as its
	 * search source and only the stored groups as contents and selection. A stored id that matches
	 * no returned group is dropped. Example: with "default_groups" holding 3 and 7 and groups 3
	 * and 5 existing, only group 3 is selected, and the next save writes just 3.
	 */
	private void initGroups() throws StoreException {
		long[] groupIds = IdUtil.read(store, "default_groups");
		final Collection<Long> invitationGroupIds = invitationSettings.getPermittedGroupIds();
		try {
			UserGroupDMO[] allGroups = iamService.getAllGroups();

			Set<UserGroupDMO> allGroupsSet = new HashSet<>();
			Set<UserGroupDMO> selectedGroupsSet = new HashSet<>();
			Set<UserGroupDMO> selectedInvitationGroupsSet = new HashSet<>();
			for (UserGroupDMO group : allGroups) {
				allGroupsSet.add(group);
				if (ArrayUtils.contains(groupIds, group.getOID())) {
					selectedGroupsSet.add(group);
				}
				if (invitationGroupIds.contains(group.getOID())) {
					selectedInvitationGroupsSet.add(group);
				}

			}

			defaultGroups = new GroupSearchListModel(allGroupsSet);
			defaultGroups.setMultiple(true);
			defaultGroups.addAll(selectedGroupsSet);
			defaultGroups.setSelection(selectedGroupsSet);
			
			invitationGroups = new GroupSearchListModel(allGroupsSet);
			invitationGroups.setMultiple(true);
			invitationGroups.addAll(selectedInvitationGroupsSet);
			invitationGroups.setSelection(selectedInvitationGroupsSet);
		} catch (IAMServiceException e) {
			log.error("Unable to read groups", e);
		}
	}

	/**
	 * Reached through a global command. The callback receives success only after every write,
	 * including the invitation settings, went through.
	 */
	@GlobalCommand("saveApplicationSettings")
	public void save(@BindingParam("callback") I_ConfigurationPageCallback callback) {
		// Guard against writing half-loaded state; see settingsLoaded.
		if (!settingsLoaded) {
			callback.error();
			return;
		}
		try {
			// Writes run one by one with no rollback. If a later write throws, the earlier ones
			// stay stored and the callback gets error.
			saveValue("user.validity", defaultValidity);
			saveValue("registration.enabled", enabled);
			saveValue("registration.mail_as_login", loginEqualsMail);
			saveValue("script.enabled", scriptEnabled);
			saveValue("html.enabled", htmlEnabled);
			saveValue("script", script);
			saveValue("html", html);
			saveValue("css", css);
			saveValue("automatic_release", autoRelease);
			store.set("labels_de", REG_BUTTON, buttonDE);
			store.set("labels_en", REG_BUTTON, buttonEN);
			store.set("labels_de", REG_PROGRESS, progress1DE);
			store.set("labels_en", REG_PROGRESS, progress1EN);
			store.set("labels_de", REG_TERMS_ACCEPTED, termsAcceptedDE);
			store.set("labels_en", REG_TERMS_ACCEPTED, termsAcceptedEN);


			// Cached label texts are cleared around re-registering the locator, so pages pick up
			// the button, progress and terms texts just written instead of the old ones.
			Labels.reset();
			RegistrationVM.registerLabelLocator(store);
			Labels.reset();

			// Null when group loading failed in init; skipping keeps the stored ids instead of
			// writing an empty list.
			if (defaultGroups != null) {
				Set<UserGroupDMO> selectedGroups = defaultGroups.getSelection();
				// Only the selection is saved, not the model contents, so groups shown but
				// deselected are removed from the stored list.
				long[] selectedIds = UserGroupDMOUtil.extractIds(selectedGroups.toArray(new UserGroupDMO[0]));
				IdUtil.write(store, "default_groups", selectedIds);
			}

			if (usersToNotify != null) {
				Set<UserDMO> users = usersToNotify.getSelection();
				long[] userIds = UserDMOUtil.extractIds(users.toArray(new UserDMO[0]));
				IdUtil.write(store, "users_to_notify", userIds);
			}
			
			// Runs last, after the store writes, and its InvitationSettingException is reported
			// through the same error callback.
			saveInvitationSettings();

			callback.success();
		} catch (ValueNotSupportedException | StoreException | InvitationSettingException e) {
			log.fatal("Unable to save settings values", e);
			callback.error();
		}
	}

	private void saveInvitationSettings() throws ValueNotSupportedException, StoreException, InvitationSettingException {
		final String sessionId = scContext.getSessionId();
		invitationSettings.setInvitationLimited(sessionId, invitationLimited);
		// Converts the page's days back to milliseconds for the service; 3 days becomes
		// 259,200,000 ms.
		long interval = TimeUnit.MILLISECONDS.convert(maxValidityInterval, TimeUnit.DAYS);
		invitationSettings.setMaxValidityInterval(sessionId, interval);
		
		if (invitationGroups != null) {
			Set<UserGroupDMO> selectedInvitationGroups = invitationGroups.getSelection();
			long[] selectedInvitationIds = UserGroupDMOUtil.extractIds(selectedInvitationGroups.toArray(new UserGroupDMO[0]));
			// The service takes a list of boxed ids, so the long array is boxed and wrapped.
			List<Long> groupIdList = Arrays.asList(ArrayUtils.toObject(selectedInvitationIds));
			invitationSettings.setPermittedGroupIds(sessionId, groupIdList);
		}
	}

	/**
	 * Every plain setting lives in the "core.registration" section; labels and id lists are
	 * written elsewhere.
	 */
	private void saveValue(String key, Object value) throws ValueNotSupportedException, StoreException {
		store.set("core.registration", key, value);
	}

	public int getDefaultValidity() {
		return defaultValidity;
	}

	public void setDefaultValidity(int defaultValidity) {
		this.defaultValidity = defaultValidity;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isLoginEqualsMail() {
		return loginEqualsMail;
	}

	public void setLoginEqualsMail(boolean loginEqualsMail) {
		this.loginEqualsMail = loginEqualsMail;
	}

	public boolean isScriptEnabled() {
		return scriptEnabled;
	}

	public void setScriptEnabled(boolean scriptEnabled) {
		this.scriptEnabled = scriptEnabled;
	}

	public String getButtonDE() {
		return buttonDE;
	}

	public void setButtonDE(String button) {
		this.buttonDE = button;
	}

	public String getButtonEN() {
		return buttonEN;
	}

	public void setButtonEN(String buttonEN) {
		this.buttonEN = buttonEN;
	}

	public String getProgress1DE() {
		return progress1DE;
	}

	public void setProgress1DE(String progress) {
		this.progress1DE = progress;
	}

	public String getProgress1EN() {
		return progress1EN;
	}

	public void setProgress1EN(String progress1en) {
		this.progress1EN = progress1en;
	}

	public String getTermsAcceptedDE() {
		return termsAcceptedDE;
	}

	public void setTermsAcceptedDE(String termsAcceptedDE) {
		this.termsAcceptedDE = termsAcceptedDE;
	}

	public String getTermsAcceptedEN() {
		return termsAcceptedEN;
	}

	public void setTermsAcceptedEN(String termsAcceptedEN) {
		this.termsAcceptedEN = termsAcceptedEN;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public boolean isHtmlEnabled() {
		return htmlEnabled;
	}

	public void setHtmlEnabled(boolean htmlEnabled) {
		this.htmlEnabled = htmlEnabled;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public String getCss() {
		return css;
	}

	public void setCss(String css) {
		this.css = css;
	}

	public ListModelList<UserGroupDMO> getDefaultGroups() {
		return defaultGroups;
	}

	public void setDefaultGroups(ListModelList<UserGroupDMO> defaultGroups) {
		this.defaultGroups = defaultGroups;
	}

	public ListModelList<UserGroupDMO> getInvitationGroups() {
		return invitationGroups;
	}

	public void setInvitationGroups(ListModelList<UserGroupDMO> invitationGroups) {
		this.invitationGroups = invitationGroups;
	}

	public boolean isInvitationLimited() {
		return invitationLimited;
	}

	public void setInvitationLimited(boolean invitationLimited) {
		this.invitationLimited = invitationLimited;
	}

	public boolean isAutoRelease() {
		return autoRelease;
	}

	public void setAutoRelease(boolean autoRelease) {
		this.autoRelease = autoRelease;
	}

	/**
	 * The selection of this model, not its full contents, is what save stores as
	 * "users_to_notify".
	 */
	public ListModelList<UserDMO> getUsersToNotify() {
		return usersToNotify;
	}

	public void setUsersToNotify(ListModelList<UserDMO> usersToNotify) {
		this.usersToNotify = usersToNotify;
	}

	/**
	 * In days, truncated on load; see the conversion in init.
	 */
	public long getMaxValidityInterval() {
		return maxValidityInterval;
	}

	public void setMaxValidityInterval(long maxValidityInterval) {
		this.maxValidityInterval = maxValidityInterval;
	}
	
	/**
	 * Returns a fresh constraint on each call; it keeps no state in this view model.
	 */
	public DefaultValidityIntboxConstraint getDefaultValidityIntboxConstraint() {
		return new DefaultValidityIntboxConstraint();
	}
	
//	#region Customizing

	public boolean isWorkflowProhibited() {
		return isWorkflowProhibited;
	}

	public void setWorkflowProhibited(boolean isWorkflowProhibited) {
		this.isWorkflowProhibited = isWorkflowProhibited;
	}

	public boolean isTermsAcceptedProhibited() {
		return isTermsAcceptedProhibited;
	}

	public void setTermsAcceptedProhibited(boolean isTermsAcceptedProhibited) {
		this.isTermsAcceptedProhibited = isTermsAcceptedProhibited;
	}

	public boolean isButonNameProhibited() {
		return isButonNameProhibited;
	}

	public void setButonNameProhibited(boolean isButonNameProhibited) {
		this.isButonNameProhibited = isButonNameProhibited;
	}

	public boolean isAdditionalJavascriptProhibited() {
		return isAdditionalJavascriptProhibited;
	}

	public void setAdditionalJavascriptProhibited(boolean isAdditionalJavascriptProhibited) {
		this.isAdditionalJavascriptProhibited = isAdditionalJavascriptProhibited;
	}

	public boolean isAdditionalHtmlProhibited() {
		return isAdditionalHtmlProhibited;
	}

	public void setAdditionalHtmlProhibited(boolean isAdditionalHtmlProhibited) {
		this.isAdditionalHtmlProhibited = isAdditionalHtmlProhibited;
	}

	/**
	 * True only when the customizing provider grants the application settings access right;
	 * checked once during init.
	 */
	public boolean isHasFullApplicationSettingsAccess() {
		return hasFullApplicationSettingsAccess;
	}

	public void setHasFullApplicationSettingsAccess(boolean hasFullApplicationSettingsAccess) {
		this.hasFullApplicationSettingsAccess = hasFullApplicationSettingsAccess;
	}

//	#endregion

}
