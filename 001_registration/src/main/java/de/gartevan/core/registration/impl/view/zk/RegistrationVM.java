/*
 * Backs the self-registration page as a ZK view model. init first forwards users who already hold
 * an IAM session; otherwise it reads the registration flags from the key-value store and installs
 * the store-backed label locator. It then loads an optional invitation account from the request
 * parameters, which pre-fills and locks the username and mail fields. getValidator lazily builds
 * field rules from those flags and locks, so init must have run first. register creates the
 * account, optionally stores the customer number and password, and then redirects to the login
 * page, logs the user in, or returns to the root, depending on automatic_release.
 */
package de.gartevan.core.registration.impl.view.zk;

import de.gartevan.common.configuration.OsgiConfiguration;
import de.gartevan.core.common.iface.view.backgroundimageprovider.I_BackgroundImageProvider;
import de.gartevan.core.keyvaluestore.iface.KeyValueStoreBF;
import de.gartevan.core.keyvaluestore.iface.StoreException;
import de.gartevan.core.maintenance.iface.MaintenanceBF;
import de.gartevan.core.portal.annotation.InjectService;
import de.gartevan.core.portal.annotation.ZKVisible;
import de.gartevan.core.portal.config.ModifiableLabelLocator;
import de.gartevan.core.portal.context.SCContext;
import de.gartevan.core.portal.context.SCContextUtils;
import de.gartevan.core.portal.validation.BasicValidator;
import de.gartevan.core.portal.validation.I_Rule;
import de.gartevan.core.portal.validation.MaxLengthStringRule;
import de.gartevan.core.portal.validation.NonEmptyStringRule;
import de.gartevan.core.portal.validation.OnlyCharStringRule;
import de.gartevan.core.portal.validation.PasswordValidityRule;
import de.gartevan.core.registration.config.IAMServiceProvider;
import de.gartevan.core.registration.iface.logic.I_RegistrationService;
import de.gartevan.core.registration.impl.logic.loader.AccountLoader;
import de.gartevan.core.registration.impl.util.CoreRegistrationConfigProvider;
import de.gartevan.core.registration.impl.view.UniqueLoginRule;
import de.gartevan.core.registration.impl.view.ValidEmailAddressRule;
import de.gartevan.core.registration.impl.view.ValidUsernameRule;
import de.gartevan.core.registration.impl.view.formdata.RegistrationFormData;
import de.gartevan.core.usermanagement.iface.logic.LoginManager;
import de.gartevan.core.usermanagement.util.UserManagementUtils;
import de.gartevan.dip.desktop.common.iface.DipNotification;
import de.gartevan.dip.desktop.common.iface.MessageBoxUtils;
import de.gartevan.dip.desktop.common.iface.ZkUtils;
import de.gartevan.dip.desktop.exception.UserLimitReachedException;
import de.gartevan.iam.iface.I_IAMService;
import de.gartevan.iam.iface.dmo.UserAccountDMO;
import de.gartevan.iam.iface.dmo.UserDMO;
import de.gartevan.iam.iface.exception.IAMServiceException;
import de.gartevan.iam.iface.exception.PermissionException;
import de.gartevan.passwordvalidation.api.iface.PasswordException;
import de.gartevan.passwordvalidation.api.iface.PasswordValidationServiceBF;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.zkoss.bind.Validator;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.Init;
import org.zkoss.util.resource.LabelLocator2;
import org.zkoss.util.resource.Labels;
import org.zkoss.zk.ui.Executions;

@ZKVisible
public class RegistrationVM {

    /**
     * Session attribute holding the IAM session id; forwardOnActiveSession treats any non-empty
     * value as a possibly live login.
     */
    public static final String IAM_SESSION_ID_ATTRIBUTE = "iamSession";

    /**
     * Sent as the error query parameter to the login page when the new account still awaits
     * release, giving "/Login.zul?error=4".
     */
    public static final int INFORMATION_CODE_USER_NOT_RELEASED_YET = 4;

    public static final String ERROR_PARAM_KEY = "error";

    private static final String KEY_PASSWORD = "password";

    private static final String KEY_SURNAME = "surname";

    private static final String KEY_FORENAME = "forename";

    private static final String KEY_MAIL = "mail";

    private static final String KEY_USERNAME = "username";

    private static final String KEY_CUSTOMER_NUMBER = "customerNumber";

    /**
     * Stored in progressDisplayed only when autoRelease is true; otherwise progressDisplayed is
     * the empty string.
     */
    private static final String PROGRESS_DISPLAY = "display: none;";

    private static final String START_URL = "/Drive.zul";

    /**
     * Static and concurrent because it is shared by every view model instance;
     * registerLabelLocator uses it so each store gets one label locator, although init runs on
     * every page open.
     */
    private static final Set<KeyValueStoreBF> STORES_WITH_LABEL_LOCATOR = ConcurrentHashMap.newKeySet();

    private static final Logger log = Logger.getLogger(RegistrationVM.class);
    /**
     * Receives the comma-separated lines built by getUserTrackingLine, separate from the class
     * logger.
     */
    private static final Logger trackingLogger = Logger.getLogger("usertracking");
    private RegistrationFormData registrationFormData;
    /**
     * Keys of fields pre-filled from an invitation; addValidatorRule skips rules for these keys,
     * and the view sees them through getDisabledFields.
     */
    private final Set<String> disabledFields = new HashSet<String>();
    private boolean loginEqualToMail;
    private String backgroundImagePath;
    @InjectService
    private KeyValueStoreBF store;
    @InjectService
    private I_BackgroundImageProvider bgImgProvider;
    @InjectService
    private I_RegistrationService regService;
    @InjectService
    private I_IAMService iamService;

    @InjectService
    private MaintenanceBF maintenanceService;

    @InjectService
    private PasswordValidationServiceBF passwordValidationService;

    /**
     * Null when no invitation account was loaded; register uses it to pick the registerUser
     * overload.
     */
    private UserAccountDMO templateAccount;

    private BasicValidator validator;

    /**
     * Stays false if the store read fails or init forwards early, and register then does nothing.
     */
    private boolean registrationEnabled;

    private boolean autoRelease;

    private String progressDisplayed;

    /**
     * Taken from automatic_release in init, so it always starts equal to autoRelease; it gates
     * both the password rules and the password change in register.
     */
    private boolean showPasswordField;

    private boolean showCustomerNumberField;

    @Init
    public void init() {
        backgroundImagePath = bgImgProvider.getBackgroundImagePath();
        registrationFormData = new RegistrationFormData();
        // if there is already a session, forward
        if (forwardOnActiveSession()) {
            return;
        }

        try {

            // The primitive casts unbox the stored value, so a missing entry surfaces as a
            // NullPointerException, which the StoreException handler below does not catch.
            registrationEnabled = (boolean) store.get("core.registration", "registration.enabled");
            loginEqualToMail = (boolean) store.get("core.registration", "registration.mail_as_login");

            showPasswordField = (Boolean) store.get("core.registration", "automatic_release");
            autoRelease = showPasswordField;

            OsgiConfiguration config = CoreRegistrationConfigProvider.getInstance().getConfig();
            // Defaults to false when the configuration has no such key.
            showCustomerNumberField = config.get("Core.Registration.Show.CustomerNumber", false);

            // now set the labels via custom logic
            // first reset the labels to clear all other translations
            Labels.reset();
            // Registers a locator only the first time this store instance is seen; later calls
            // just reset and reload labels.
            registerLabelLocator(store);
            // trigger that our locator will be used to reload all labels
            Labels.reset();

            if (autoRelease) {
                setProgressDisplayed(PROGRESS_DISPLAY);
            } else {
                setProgressDisplayed("");
            }

            // The return skips loading the invitation account, so a disabled registration never
            // pre-fills or locks fields.
            if (!registrationEnabled) {
                Executions.getCurrent().sendRedirect("/");
                return;
            }
        } catch (StoreException e) {
            // Execution continues with whatever flags were read before the failure;
            // registrationEnabled may still be false, which makes register a no-op.
            log.error("Unable to access KeyValueStore.", e);
        }

        // load account that the client (email, etc.) wants to use to register
        AccountLoader loader = new AccountLoader(iamService);
        // The loader works from the raw request parameters; a null result means a plain
        // registration without invitation.
        templateAccount = loader.load(Executions.getCurrent().getParameterMap());

        if (templateAccount != null) {
            // copy parameters of templateAccount to registrationFormData
            registrationFormData.setUsername(templateAccount.getUser().getLogin2());
            registrationFormData.setMail(templateAccount.getUser().getEmail());

            // Disable the username and email fields, because they should not be
            // editable

            disabledFields.add(KEY_USERNAME);
            disabledFields.add(KEY_MAIL);
            // An invitation and a plain visit are tracked with different action sources so both
            // can be told apart.
            trackingLogger.info(getUserTrackingLine("Open registration", "Invitation mail"));
        } else {
            trackingLogger.info(getUserTrackingLine("Open registration", "Opened registration site"));
        }
    }

    /**
     * Set.add returns true only for the first insertion, so concurrent callers with the same store
     * still register a single locator with Labels.
     */
    static void registerLabelLocator(KeyValueStoreBF store) {
        if (STORES_WITH_LABEL_LOCATOR.add(store)) {
            LabelLocator2 locator = new ModifiableLabelLocator(store);
            Labels.register(locator);
        }
    }

    /**
     * Builds "<millis>,<HTTP session id>,Registration,<action>,<source>"; for example, the action
     * "Open registration" with the source "Invitation mail" fills the last two fields.
     */
    private String getUserTrackingLine(String action, String actionSource) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(System.currentTimeMillis());
        stringBuilder.append(",");
        final HttpSession httpSession = (HttpSession) Executions.getCurrent().getSession().getNativeSession();
        stringBuilder.append(httpSession.getId());
        stringBuilder.append(",");
        stringBuilder.append("Registration");
        stringBuilder.append(",");
        stringBuilder.append(action);
        stringBuilder.append(",");
        stringBuilder.append(actionSource);
        return stringBuilder.toString();
    }

    /**
     * Built once and cached, so it reflects loginEqualToMail, showPasswordField,
     * showCustomerNumberField and disabledFields as they were when first requested; changing those
     * later through setters does not change the rules. Form validation is tied to the register
     * command.
     */
    public Validator getValidator() {
        if (validator == null) {
            validator = new BasicValidator();
            NonEmptyStringRule nonEmptyStringRule = new NonEmptyStringRule();
            MaxLengthStringRule maxLength50 = new MaxLengthStringRule(50);
            MaxLengthStringRule maxLength80 = new MaxLengthStringRule(80);
            OnlyCharStringRule onlyChars = new OnlyCharStringRule();
            validator.addFormValidationCommand("register");
            addValidatorRule(KEY_FORENAME, nonEmptyStringRule);
            addValidatorRule(KEY_FORENAME, maxLength50);
            addValidatorRule(KEY_FORENAME, onlyChars);
            addValidatorRule(KEY_SURNAME, nonEmptyStringRule);
            addValidatorRule(KEY_SURNAME, maxLength50);
            addValidatorRule(KEY_SURNAME, onlyChars);
            addValidatorRule(KEY_MAIL, nonEmptyStringRule);
            addValidatorRule(KEY_MAIL, maxLength80);
            addValidatorRule(KEY_MAIL, new ValidEmailAddressRule());
            // When the mail doubles as login, uniqueness is checked on the mail and the username
            // gets no rules; with an invitation both keys are locked, so neither uniqueness rule
            // is added.
            if (loginEqualToMail) {
                addValidatorRule(KEY_MAIL, new UniqueLoginRule(iamService, "core.registration.mail_already_exists"));
            } else {
                addValidatorRule(KEY_USERNAME, new ValidUsernameRule());
                addValidatorRule(KEY_USERNAME, new UniqueLoginRule(iamService, "core.registration.username_already_exists"));
                addValidatorRule(KEY_USERNAME, nonEmptyStringRule);
                addValidatorRule(KEY_USERNAME, maxLength80);
            }
            if (showPasswordField) {
                addValidatorRule(KEY_PASSWORD, nonEmptyStringRule);
                addValidatorRule(KEY_PASSWORD, maxLength80);
                addValidatorRule(KEY_PASSWORD, new PasswordValidityRule(passwordValidationService));
            }
            if (showCustomerNumberField) {
                addValidatorRule(KEY_CUSTOMER_NUMBER, maxLength50);
                addValidatorRule(KEY_CUSTOMER_NUMBER, nonEmptyStringRule);
            }
            // This key is never put in disabledFields, so the terms rule is always added.
            addValidatorRule("termsAccepted", new TermsAndConditionsRule());
        }
        return validator;
    }

    @Command
    public void register() {
        // With registration disabled the command returns without feedback.
        if (registrationEnabled) {
            String login = registrationFormData.getUsername();
            // The login used for the account and later for logging in is the mail when
            // mail-as-login is active.
            if (loginEqualToMail) {
                login = registrationFormData.getMail();
            }
            try {
                final HttpServletRequest request = (HttpServletRequest) Executions.getCurrent().getNativeRequest();
                final HttpServletResponse response = (HttpServletResponse) Executions.getCurrent().getNativeResponse();
                SCContext scContext = SCContextUtils.getOrInitializeSCContext(request, response);

                // create account, from the invitation if there is one
                UserAccountDMO account;
                if (templateAccount != null) {
                    account = regService.registerUser(scContext, registrationFormData.getForename(), registrationFormData.getSurname(),
                            login, registrationFormData.getMail(), templateAccount);
                } else {
                    account = regService.registerUser(scContext, registrationFormData.getForename(), registrationFormData.getSurname(),
                            login, registrationFormData.getMail());
                }

                // Only null is filtered, so an empty customer number is still saved.
                if (registrationFormData.getCustomerNumber() != null) {
                    updateCustomerNumber(scContext, account);
                }
                trackingLogger.info(getUserTrackingLine("Submit registration", "Submit registration button"));

                setCookie();

                // Starts true so that, without a password field, an auto-released account proceeds
                // to loginUser.
                boolean passwordChanged = true;
                if (showPasswordField) {
                    passwordChanged = changeUserPassword(account);
                }

                // Read again from the store rather than from the field, so a value changed since
                // init decides the redirect here.
                boolean autoRelease = (boolean) store.get("core.registration", "automatic_release");

                // now the "real" registration is over
                if (!autoRelease) {
                    Executions.getCurrent().sendRedirect("/Login.zul?" + ERROR_PARAM_KEY + "="
                            + INFORMATION_CODE_USER_NOT_RELEASED_YET);
                } else if (passwordChanged) {
                    // send the user to login
                    // use the password with which the user has just registered
                    loginUser(login);
                } else {
                    Executions.getCurrent().sendRedirect("/");
                }
            } catch (UserLimitReachedException e) {
                log.warn(String.format("Cannot create user with login %s due to user limit", login));
                DipNotification.getInstance().warn(Labels.getLabel("core.registration.user_limit_reached"));
            } catch (Exception e) {
                log.fatal("Unable to create user", e);
                DipNotification.getInstance().error(Labels.getLabel("core.registration.service_not_available"));
            }
        }
    }

    /**
     * The customer number is stored in the user's department field and saved through
     * UserManagementUtils under the user's OID; save failures propagate to register's handlers.
     */
    private void updateCustomerNumber(SCContext scContext, UserAccountDMO account)
            throws IAMServiceException, PermissionException, UserLimitReachedException {
        UserDMO user = account.getUser();
        user.setDepartment(registrationFormData.getCustomerNumber());
        UserManagementUtils umUtils = new UserManagementUtils(scContext);
        umUtils.saveAccount(account, account.getUser().getUserOID());
    }

    /**
     * Requires validator to be non-null, so it is only safe once getValidator has created it;
     * rules for locked fields are dropped.
     */
    protected void addValidatorRule(String key, I_Rule rule) {
        if (!disabledFields.contains(key)) {
            validator.addRule(key, rule);
        }
    }

    private void setCookie() {
    }

    /**
     * Logs the new user in with the form password; if maintenance is active, the fresh login is
     * immediately logged out and an error is shown, and any exception redirects to the root.
     */
    private void loginUser(String login) {
        try {
            // do login
            final HttpServletRequest request = (HttpServletRequest) Executions.getCurrent().getNativeRequest();
            final HttpServletResponse response = (HttpServletResponse) Executions.getCurrent().getNativeResponse();
            final LoginManager loginManager = new LoginManager(request, response);
            loginManager.doLogin(login, registrationFormData.getPassword());

            SCContext scContext = SCContextUtils.getOrInitializeSCContext(request, response);

            if (maintenanceService.isMaintenanceActive()) {
                loginManager.doLogout(scContext);
                DipNotification.getInstance().error(Labels.getLabel("maintenance.login_not_possible"));
            } else {
                final String startUrl = calculateStartUrl();
                // The stored deep link is discarded, and calculateStartUrl does not consult it.
                ZkUtils.removeFromHttpSession("DEEPLINK_FORWARD_URL");
                Executions.getCurrent().sendRedirect(startUrl);
            }
        } catch (Exception e) {
            log.fatal("Unable to log in user after registration", e);
            Executions.getCurrent().sendRedirect("/");
        }
    }

    /**
     * Creates an HTTP session if none exists; the IAM service comes from the provider, not the
     * injected field, which this local hides. touch failing with IAMServiceException is treated as
     * an expired session, and the method returns false so registration proceeds.
     */
    private boolean forwardOnActiveSession() {
        final HttpServletRequest request = (HttpServletRequest) Executions.getCurrent().getNativeRequest();
        HttpSession session = request.getSession(true);
        String iamSessionId = (String) session.getAttribute(IAM_SESSION_ID_ATTRIBUTE);
        if (!StringUtils.isEmpty(iamSessionId)) {
            try {
                I_IAMService iamService = IAMServiceProvider.getInstance().getIAMService();
                iamService.touch(iamSessionId);
                String startUrl = calculateStartUrl();
                ZkUtils.removeFromHttpSession("DEEPLINK_FORWARD_URL");
                // Guards against relative start URLs; START_URL already begins with "/", so this
                // leaves it unchanged.
                if (!startUrl.startsWith("/")) {
                    startUrl = "/".concat(startUrl);
                }
                Executions.getCurrent().sendRedirect(startUrl);
                return true;
            } catch (IAMServiceException e) {
                log.info("Session no longer valid.", e);
            } catch (Exception e) {
                log.error("An unknown error occured", e);
            }
        }
        log.info("No Session found.");
        return false;
    }

    /**
     * The password is set through a temporary admin session, and finally logs that admin out
     * whether the change succeeds or fails; on failure a warning box appears and false makes
     * register redirect to the root instead of logging in.
     */
    private boolean changeUserPassword(UserAccountDMO account) {
        String adminSession = UserManagementUtils.loginAdmin(iamService);
        try {
            iamService.changeForeignPasswd(adminSession, account.getUser().getUserOID(),
                    registrationFormData.getPassword());
            return true;
        } catch (IAMServiceException | PermissionException | PasswordException e) {
            MessageBoxUtils.showWarningMessageBox(Labels.getLabel("core.registration.password_change_error"));
            return false;
        } finally {
            UserManagementUtils.logout(iamService, adminSession);
        }
    }

    /**
     * Returns the fixed start page regardless of user or session.
     */
    private String calculateStartUrl() {
        return START_URL;
    }

    public boolean isLoginEqualToMail() {
        return loginEqualToMail;
    }

    public void setLoginEqualToMail(boolean loginEqualToMail) {
        this.loginEqualToMail = loginEqualToMail;
    }

    public String getProgressDisplayed() {
        return progressDisplayed;
    }

    public void setProgressDisplayed(String progressDisplayed) {
        this.progressDisplayed = progressDisplayed;
    }

    public String getBackgroundImagePath() {
        return backgroundImagePath;
    }

    public void setBackgroundImagePath(String backgroundImagePath) {
        this.backgroundImagePath = backgroundImagePath;
    }

    public boolean isShowPasswordField() {
        return showPasswordField;
    }

    public void setShowPasswordField(boolean showPasswordField) {
        this.showPasswordField = showPasswordField;
    }

    public boolean isShowCustomerNumberField() {
        return showCustomerNumberField;
    }

    public void setShowCustomerNumberField(boolean showCustomerNumberField) {
        this.showCustomerNumberField = showCustomerNumberField;
    }

    /**
     * Read-only view, so bound components cannot alter which fields skip validation.
     */
    public Set<String> getDisabledFields() {
        return Collections.unmodifiableSet(disabledFields);
    }

    public RegistrationFormData getRegistrationFormData() {
        return registrationFormData;
    }

    /**
     * Returns null when the terms are accepted and the localized message when they are not; any
     * non-Boolean value, including null, throws IllegalArgumentException instead of producing a
     * message.
     */
    private final class TermsAndConditionsRule implements I_Rule {
        @Override
        public String validate(final Object pValue) {
            if (pValue instanceof Boolean) {
                final Boolean termsAccepted = (Boolean) pValue;
                if (!termsAccepted.booleanValue()) {
                    return Labels.getLabel("core.registration.terms.mandatory");
                } else {
                    return null;
                }
            } else {
                throw new IllegalArgumentException("Rule does only support Boolean values");
            }
        }
    }
}
