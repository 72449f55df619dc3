// Stand-in for the IAM's user data; users compare by id.
package de.gartevan.iam.iface.dmo;

public class UserDMO {

  private long userOID = -1;
  private String login1;
  private String login2;
  private String firstName;
  private String lastName;
  private String email;
  private String sex;
  private String company;
  private String department;
  private String languageId;
  private String countryId;
  private int organizationId;
  private String selectedBrandId;
  private int selectedRegionId;

  public long getUserOID() {
    return this.userOID;
  }

  public void setUserOID(final long userOID) {
    this.userOID = userOID;
  }

  public String getLogin1() {
    return this.login1;
  }

  public void setLogin1(final String login1) {
    this.login1 = login1;
  }

  public String getLogin2() {
    return this.login2;
  }

  public void setLogin2(final String login2) {
    this.login2 = login2;
  }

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

  public String getEmail() {
    return this.email;
  }

  public void setEmail(final String email) {
    this.email = email;
  }

  public String getSex() {
    return this.sex;
  }

  public void setSex(final String sex) {
    this.sex = sex;
  }

  public String getCompany() {
    return this.company;
  }

  public void setCompany(final String company) {
    this.company = company;
  }

  public String getDepartment() {
    return this.department;
  }

  public void setDepartment(final String department) {
    this.department = department;
  }

  public String getLanguageId() {
    return this.languageId;
  }

  public void setLanguageId(final String languageId) {
    this.languageId = languageId;
  }

  public String getCountryId() {
    return this.countryId;
  }

  public void setCountryId(final String countryId) {
    this.countryId = countryId;
  }

  public int getOrganizationId() {
    return this.organizationId;
  }

  public void setOrganizationId(final int organizationId) {
    this.organizationId = organizationId;
  }

  public String getSelectedBrandId() {
    return this.selectedBrandId;
  }

  public void setSelectedBrandId(final String selectedBrandId) {
    this.selectedBrandId = selectedBrandId;
  }

  public int getSelectedRegionId() {
    return this.selectedRegionId;
  }

  public void setSelectedRegionId(final int selectedRegionId) {
    this.selectedRegionId = selectedRegionId;
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof UserDMO && ((UserDMO) other).userOID == this.userOID;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(this.userOID);
  }
}
