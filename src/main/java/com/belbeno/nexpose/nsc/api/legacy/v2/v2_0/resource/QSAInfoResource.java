/*
 * Holds a QSA's company name, URL, email, phone, contact and address. The constructor gives every
 * field a non-null value, and each setter ignores null, so no field is ever null. That guarantee
 * lets isInitialized call into the contact and address without null checks.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.belbeno.util.StringUtils;

/**
 * QSAInfoResource contains information regarding a QSA.
 */
public class QSAInfoResource
{
  /* QSA company name */
  private String m_companyName;
  /* QSA company URL */
  private String m_companyURL;
  /* QSA contact email */
  private String m_email;
  /* QSA contact phone */
  private String m_phone;
  /* QSA contact name, title */
  private ContactResource m_contact;
  /* QSA company address */
  private AddressResource m_address;

  public QSAInfoResource()
  {
    m_companyName = "";
    m_companyURL = "";
    m_email = "";
    m_phone = "";
    m_contact = new ContactResource();
    m_address = new AddressResource();
  }

  public String getCompanyName()
  {
    return m_companyName;
  }

  public void setCompanyName(String companyName)
  {
    // A null argument keeps the current value; to clear the name, pass "" instead. The other
    // setters follow the same rule.
    if (companyName != null)
    {
      m_companyName = companyName;
    }
  }

  public String getCompanyURL()
  {
    return m_companyURL;
  }

  public void setCompanyURL(String companyURL)
  {
    if (companyURL != null)
    {
      m_companyURL = companyURL;
    }
  }

  public String getEmail()
  {
    return m_email;
  }

  public void setEmail(String email)
  {
    if (email != null)
    {
      m_email = email;
    }
  }

  public String getPhone()
  {
    return m_phone;
  }

  public void setPhone(String phone)
  {
    if (phone != null)
    {
      m_phone = phone;
    }
  }

  public ContactResource getContact()
  {
    return m_contact;
  }

  public void setContact(ContactResource contact)
  {
    if (contact != null)
    {
      m_contact = contact;
    }
  }

  public AddressResource getAddress()
  {
    return m_address;
  }

  public void setAddress(AddressResource address)
  {
    if (address != null)
    {
      m_address = address;
    }
  }

  /**
   * Kept out of JSON, so it acts as a check and is not serialized as a property.
   */
  @JsonIgnore
  public boolean isInitialized()
  {
    // True once any text field is non-empty or either sub-resource reports itself initialized. A
    // new instance gives false; after setPhone("x") it gives true.
    return !StringUtils.areAllStringsEmptyOrNull(m_companyName, m_companyURL, m_email, m_phone) ||
           m_contact.isInitialized() ||
           m_address.isInitialized();
  }
}
