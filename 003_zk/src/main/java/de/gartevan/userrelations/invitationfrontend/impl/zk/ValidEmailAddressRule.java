/*
 * Form rule that accepts only strings MailUtil considers valid addresses and otherwise returns a
 * localized error message.
 */
package de.gartevan.userrelations.invitationfrontend.impl.zk;

import de.gartevan.core.portal.validation.I_Rule;
import de.gartevan.iam.iface.util.MailUtil;

import org.zkoss.util.resource.Labels;

public class ValidEmailAddressRule implements I_Rule
{

  @Override
  public String validate(Object value)
  {
    // Null and non-string values fail.
    if ((value instanceof String) && (MailUtil.isValidEMailAddress((String) value)))
    {
      return null;
    }
    return Labels.getLabel("core.registration.mail_invalid");
  }

}
