/*
 * Holds the registration page's values in plain fields with getters and setters for form binding;
 * nothing is checked or converted here, and every field starts as null except termsAccepted, which
 * starts false.
 */
package de.gartevan.core.registration.impl.view.formdata;

/**
 * Form bean of the registration page.
 */
public class RegistrationFormData {

  private String username;
  private String mail;
  private String forename;
  private String surname;
  private String password;
  private String customerNumber;
  /**
   * A primitive boolean, so an unticked or unbound checkbox reads as false rather than null.
   */
  private boolean termsAccepted;

  public String getUsername() {
    return this.username;
  }

  public void setUsername(final String username) {
    this.username = username;
  }

  public String getMail() {
    return this.mail;
  }

  public void setMail(final String mail) {
    this.mail = mail;
  }

  public String getForename() {
    return this.forename;
  }

  public void setForename(final String forename) {
    this.forename = forename;
  }

  public String getSurname() {
    return this.surname;
  }

  public void setSurname(final String surname) {
    this.surname = surname;
  }

  public String getPassword() {
    return this.password;
  }

  public void setPassword(final String password) {
    this.password = password;
  }

  public String getCustomerNumber() {
    return this.customerNumber;
  }

  public void setCustomerNumber(final String customerNumber) {
    this.customerNumber = customerNumber;
  }

  public boolean isTermsAccepted() {
    return this.termsAccepted;
  }

  public void setTermsAccepted(final boolean termsAccepted) {
    this.termsAccepted = termsAccepted;
  }
}
