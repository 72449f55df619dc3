// Stand-in for the IAM's mail address check, handed on to commons-validator.
package de.gartevan.iam.iface.util;

import org.apache.commons.validator.routines.EmailValidator;

public final class MailUtil {

  private MailUtil() {
  }

  public static boolean isValidEMailAddress(final String address) {
    return EmailValidator.getInstance(false).isValid(address);
  }
}
