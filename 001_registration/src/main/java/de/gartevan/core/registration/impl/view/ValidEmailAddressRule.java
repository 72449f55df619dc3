/*
 * Validates e-mail input: both MailUtil's check and MAIL_REGEXP must pass, otherwise the localized
 * invalid-mail message is returned; null means valid.
 */
package de.gartevan.core.registration.impl.view;

import de.gartevan.core.portal.validation.I_Rule;
import de.gartevan.iam.iface.util.MailUtil;

import org.zkoss.util.resource.Labels;

public class ValidEmailAddressRule implements I_Rule {

  /**
   * Allows only letters, digits, hyphen, underscore, dot and at sign.
   */
  public static final String MAIL_REGEXP = "([a-zA-Z0-9]|\\-|\\_|\\.|\\@)*";

  @Override
  public String validate(final Object value) {
    if (!(value instanceof String) || !MailUtil.isValidEMailAddress((String) value) || !value.toString().matches(MAIL_REGEXP)) {
      return Labels.getLabel("core.registration.mail_invalid");
    }
    return null;
  }

}
