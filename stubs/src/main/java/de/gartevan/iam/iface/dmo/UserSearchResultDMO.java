// Stand-in for the IAM's account search result.
package de.gartevan.iam.iface.dmo;

public class UserSearchResultDMO {

  private final UserAccountDMO[] users;

  public UserSearchResultDMO(final UserAccountDMO[] users) {
    this.users = users;
  }

  public UserAccountDMO[] getUsers() {
    return this.users;
  }
}
