// Stand-in for the IAM's account: its user, type, validity and released flag (a plain account is released);
// accounts compare by user.
package de.gartevan.iam.iface.dmo;

public class UserAccountDMO {

  private UserDMO user;
  private String type;
  private long validFrom;
  private long validTo;
  private boolean released = true;
  private boolean linkedWithLDAP;

  public UserDMO getUser() {
    return this.user;
  }

  public void setUser(final UserDMO user) {
    this.user = user;
  }

  public String getType() {
    return this.type;
  }

  public void setType(final String type) {
    this.type = type;
  }

  public long getValidFrom() {
    return this.validFrom;
  }

  public void setValidFrom(final long validFrom) {
    this.validFrom = validFrom;
  }

  public long getValidTo() {
    return this.validTo;
  }

  public void setValidTo(final long validTo) {
    this.validTo = validTo;
  }

  public boolean isReleased() {
    return this.released;
  }

  public void setReleased(final boolean released) {
    this.released = released;
  }

  public boolean isLinkedWithLDAP() {
    return this.linkedWithLDAP;
  }

  public void setLinkedWithLDAP(final boolean linkedWithLDAP) {
    this.linkedWithLDAP = linkedWithLDAP;
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof UserAccountDMO && this.user != null
        && this.user.equals(((UserAccountDMO) other).user);
  }

  @Override
  public int hashCode() {
    return this.user == null ? 0 : this.user.hashCode();
  }
}
