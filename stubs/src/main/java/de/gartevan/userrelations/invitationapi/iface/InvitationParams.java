// Stand-in for the invitation service's optional parameters.
package de.gartevan.userrelations.invitationapi.iface;

public class InvitationParams {

  private String firstName;
  private String lastName;
  private String message;
  private long   validTo;

  public String getFirstName() {
    return this.firstName;
  }

  public void setFirstName(final String firstName) {
    this.firstName = firstName;
  }

  public String getLastName() {
    return this.lastName;
  }

  public void setLastName(final String lastName) {
    this.lastName = lastName;
  }

  public String getMessage() {
    return this.message;
  }

  public void setMessage(final String message) {
    this.message = message;
  }

  public long getValidTo() {
    return this.validTo;
  }

  public void setValidTo(final long validTo) {
    this.validTo = validTo;
  }
}
