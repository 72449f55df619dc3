/*
 * Carries the invitation dialog's first and last name, mail, end date and message as plain
 * properties for form binding, with no checks or conversion.
 */
package de.gartevan.userrelations.invitationfrontend.impl.view.formdata;

import java.util.Date;

/**
 * Form bean of the invitation dialog.
 */
public class InvitationFormData {

  private String firstName;
  private String lastName;
  private String mail;
  /**
   * The getter and setter pass the caller's Date object itself, so changing that object later
   * changes this bean too.
   */
  private Date validTo;
  private String message;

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

  public String getMail() {
    return this.mail;
  }

  public void setMail(final String mail) {
    this.mail = mail;
  }

  public Date getValidTo() {
    return this.validTo;
  }

  public void setValidTo(final Date validTo) {
    this.validTo = validTo;
  }

  public String getMessage() {
    return this.message;
  }

  public void setMessage(final String message) {
    this.message = message;
  }
}
