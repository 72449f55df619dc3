/*
 * Backs the invitation form: init sets the latest allowed expiry from the settings and the current
 * time, and prepares an empty form and a date format for the user's locale. getValidator builds
 * the field rules once and keeps them. The invite command turns the form into invitation
 * parameters and sends them to the invitation service for the logged-in user. The validity rule
 * reads maxValidTo and dateFormat, so init must run before any validation. An InvitationException
 * ends in a notification instead of propagating.
 */
package de.gartevan.userrelations.invitationfrontend.impl.zk;

import de.gartevan.common.util.DateUtil;
import de.gartevan.core.portal.annotation.InjectSCContext;
import de.gartevan.core.portal.annotation.InjectService;
import de.gartevan.core.portal.annotation.ZKVisible;
import de.gartevan.core.portal.context.SCContext;
import de.gartevan.core.portal.validation.BasicValidator;
import de.gartevan.core.portal.validation.I_Rule;
import de.gartevan.core.portal.validation.MaxLengthStringRule;
import de.gartevan.core.portal.validation.NonEmptyStringRule;
import de.gartevan.core.portal.validation.OnlyCharStringRule;
import de.gartevan.dip.desktop.common.iface.DipNotification;
import de.gartevan.iam.iface.I_IAMService;
import de.gartevan.iam.iface.dmo.UserDMO;
import de.gartevan.userrelations.invitationapi.iface.InvitationBF;
import de.gartevan.userrelations.invitationapi.iface.InvitationException;
import de.gartevan.userrelations.invitationapi.iface.InvitationParams;
import de.gartevan.userrelations.invitationfrontend.impl.view.formdata.InvitationFormData;
import de.gartevan.userrelations.invitationsettings.iface.I_InvitationSettings;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.zkoss.bind.Validator;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.Init;
import org.zkoss.util.resource.Labels;

@ZKVisible
public class InvitationVM
{

  private static final Logger log = Logger.getLogger(InvitationVM.class);

  private static final String KEY_FIRSTNAME = "firstName";

  private static final String KEY_LASTNAME = "lastName";

  private static final String KEY_MAIL = "mail";

  private static final String KEY_VALID_TO = "validTo";

  @InjectService
  private I_IAMService iamService;

  @InjectService
  private InvitationBF invitationService;
  
  @InjectService
  I_InvitationSettings invitationSettings;
  
  @InjectSCContext
  private SCContext scContext;

  private InvitationFormData invitationFormData;

  private BasicValidator validator;

  /**
   * Latest allowed expiry in epoch milliseconds, fixed once in init, so a dialog left open keeps
   * the window computed when it opened.
   */
  private long maxValidTo;

  private SimpleDateFormat dateFormat;

  @Init
  public void init()
  {
    // The interval is added to epoch milliseconds, so it counts milliseconds; for example an
    // interval of 604800000 at time T gives maxValidTo = T + 604800000, one week later.
    long maxValidityInterval = invitationSettings.getMaxValidityInterval();
    long currentTimeMillis = System.currentTimeMillis();
    
    setInvitationFormData(new InvitationFormData());
    maxValidTo = currentTimeMillis + maxValidityInterval;
    dateFormat = DateUtil.getLocalizedDateFormat(scContext.getActiveLocaleKey());
  }

  public Validator getValidator()
  {
    // Built lazily on first access and cached, so later calls return the same rules.
    if (validator == null)
    {
      validator = new BasicValidator();

      // creating rules
      NonEmptyStringRule nonEmptyStringRule = new NonEmptyStringRule();
      MaxLengthStringRule maxLength50 = new MaxLengthStringRule(50);
      MaxLengthStringRule maxLength80 = new MaxLengthStringRule(80);
      MaxLengthStringRule maxLength2000 = new MaxLengthStringRule(2000);
      OnlyCharStringRule onlyChars = new OnlyCharStringRule();
      
      // Checks run in order: a null date reports an empty field, a date after maxValidTo reports
      // that limit formatted for the locale, and a date before now reports the past; only a date
      // inside that window passes.
      I_Rule validityRule = new I_Rule()
      {

        @Override
        public String validate(Object value)
        {
          Date date = (Date) value;
          
          if (date == null)
          {
            return Labels.getLabel("message.empty_field");
          }
          
          if (date.getTime() > maxValidTo)
          {
            return Labels.getLabel("userrelations.invitationfrontend.validity.exceeded", new String[]{dateFormat.format(maxValidTo)});
          }
          
          // Uses the time of validation rather than init, so the lower bound moves while the upper
          // bound stays fixed.
          if (date.getTime() < System.currentTimeMillis())
          {
            return Labels.getLabel("userrelations.invitationfrontend.validity.past");
          }

          return null;
        }
      };

      // adding rules
      validator.addFormValidationCommand("invite");

      // Each key gathers several rules, here a non-empty check, a 50-character limit and the
      // onlyChars rule.
      validator.addRule(KEY_FIRSTNAME, nonEmptyStringRule);
      validator.addRule(KEY_FIRSTNAME, maxLength50);
      validator.addRule(KEY_FIRSTNAME, onlyChars);

      validator.addRule(KEY_LASTNAME, nonEmptyStringRule);
      validator.addRule(KEY_LASTNAME, maxLength50);
      validator.addRule(KEY_LASTNAME, onlyChars);

      validator.addRule(KEY_MAIL, nonEmptyStringRule);
      validator.addRule(KEY_MAIL, maxLength80);
      validator.addRule(KEY_MAIL, new ValidEmailAddressRule());

      validator.addRule(KEY_VALID_TO, validityRule);

      // The message has no non-empty rule, only a length limit.
      validator.addRule("message", maxLength2000);
    }
    return validator;
  }

  @Command
  public void invite()
  {
    UserDMO user = scContext.getIamSession().getUser();
    long userId = user.getUserOID();
    // The host is written as "UID:" plus the user's OID, the same form MenuEntry uses when it
    // calls canInvite.
    String host = "UID:" + userId;
    InvitationParams params = new InvitationParams();
    
    params.setFirstName(invitationFormData.getFirstName());
    params.setLastName(invitationFormData.getLastName());
    // Relies on the validity rule having rejected a null date, since getTime would otherwise
    // throw.
    params.setValidTo(invitationFormData.getValidTo().getTime());
    params.setMessage(invitationFormData.getMessage());
    try
    {
      invitationService.invite(host, invitationFormData.getMail(), params);
    }
    catch (InvitationException e)
    {
      // error code 4: the invitee is already a member
      if (e.getErrorCode() == 4)
      {
        // Already-member is only a warning, and the exception is not logged.
        DipNotification.getInstance().warn(Labels.getLabel("userrelations.invitationfrontend.already_member"));
      }
      else
      {
        // Any other InvitationException is logged and shown as a generic error; a successful
        // invite shows no notification here.
        log.fatal("Unable to invite user", e);
        DipNotification.getInstance().error(Labels.getLabel("userrelations.invitationfrontend.error"));
      }
    }
  }

  public InvitationFormData getInvitationFormData()
  {
    return invitationFormData;
  }

  public void setInvitationFormData(InvitationFormData invitationFormData)
  {
    this.invitationFormData = invitationFormData;
  }

}
