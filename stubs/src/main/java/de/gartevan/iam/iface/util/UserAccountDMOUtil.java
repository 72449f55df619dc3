// Stand-in for the IAM's account helper.
package de.gartevan.iam.iface.util;

import de.gartevan.iam.iface.dmo.UserAccountDMO;

public final class UserAccountDMOUtil {

  private UserAccountDMOUtil() {
  }

  public static boolean isAccountOfAccountType(final UserAccountDMO account, final String type) {
    return account != null && type.equals(account.getType());
  }
}
