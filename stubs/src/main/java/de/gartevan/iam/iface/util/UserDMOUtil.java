// Stand-in for the IAM's user helper.
package de.gartevan.iam.iface.util;

import de.gartevan.iam.iface.dmo.UserDMO;

public final class UserDMOUtil {

  private UserDMOUtil() {
  }

  public static long[] extractIds(final UserDMO[] users) {
    final long[] ids = new long[users.length];
    for (int i = 0; i < users.length; i++) {
      ids[i] = users[i].getUserOID();
    }
    return ids;
  }
}
