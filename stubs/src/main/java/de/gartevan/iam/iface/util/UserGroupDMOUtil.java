// Stand-in for the IAM's group helper.
package de.gartevan.iam.iface.util;

import de.gartevan.iam.iface.dmo.UserGroupDMO;

public final class UserGroupDMOUtil {

  private UserGroupDMOUtil() {
  }

  public static long[] extractIds(final UserGroupDMO[] groups) {
    final long[] ids = new long[groups.length];
    for (int i = 0; i < groups.length; i++) {
      ids[i] = groups[i].getOID();
    }
    return ids;
  }
}
