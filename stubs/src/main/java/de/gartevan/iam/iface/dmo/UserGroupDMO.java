// Stand-in for the IAM's group; groups compare by id.
package de.gartevan.iam.iface.dmo;

public class UserGroupDMO {

  private long   oid = -1;
  private String name;

  public UserGroupDMO() {
  }

  public UserGroupDMO(final long oid, final String name) {
    this.oid = oid;
    this.name = name;
  }

  public long getOID() {
    return this.oid;
  }

  public void setOID(final long oid) {
    this.oid = oid;
  }

  public String getName() {
    return this.name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof UserGroupDMO && ((UserGroupDMO) other).oid == this.oid;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(this.oid);
  }
}
