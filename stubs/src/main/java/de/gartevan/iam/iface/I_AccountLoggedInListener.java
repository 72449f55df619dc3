// Stand-in for the IAM's login listener service, told of each account that logs in.
package de.gartevan.iam.iface;

import de.gartevan.iam.iface.dmo.UserAccountDMO;

public interface I_AccountLoggedInListener {

  void accountLoggedIn(UserAccountDMO account);
}
