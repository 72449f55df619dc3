// Stand-in for the IAM's account search condition: a name part and the account types to keep.
package de.gartevan.iam.iface.dmo;

public class SearchConditionDMO {

  private String   name;
  private String[] restrictingUserAccountTypes;

  public String getName() {
    return this.name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public String[] getRestrictingUserAccountTypes() {
    return this.restrictingUserAccountTypes;
  }

  public void setRestrictingUserAccountTypes(final String[] restrictingUserAccountTypes) {
    this.restrictingUserAccountTypes = restrictingUserAccountTypes;
  }
}
