// Stand-in for the IAM's user attribute: a value per user, key and type.
package de.gartevan.iam.iface.dmo;

public class AttributeDMO {

  private long   userOID;
  private String key;
  private String type;
  private byte[] value;

  public AttributeDMO() {
  }

  public AttributeDMO(final long userOID, final String key, final String type, final byte[] value) {
    this.userOID = userOID;
    this.key = key;
    this.type = type;
    this.value = value;
  }

  public long getUserOID() {
    return this.userOID;
  }

  public void setUserOID(final long userOID) {
    this.userOID = userOID;
  }

  public String getKey() {
    return this.key;
  }

  public void setKey(final String key) {
    this.key = key;
  }

  public String getType() {
    return this.type;
  }

  public void setType(final String type) {
    this.type = type;
  }

  public byte[] getValue() {
    return this.value;
  }

  public void setValue(final byte[] value) {
    this.value = value;
  }
}
