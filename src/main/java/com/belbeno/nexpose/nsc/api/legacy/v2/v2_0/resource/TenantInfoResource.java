package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.belbeno.util.StringUtils;

/**
 * TenantInfoResource contains information regarding the tenant of a silo.
 */
public class TenantInfoResource
{
  private String m_companyName;
  private String m_tenantURL;
  private String m_email;
  private String m_phone;
  private ContactResource m_contact;
  private AddressResource m_address;

  /**
   * Every field starts non-null, and the setters ignore null, as in QSAInfoResource.
   */
  public TenantInfoResource()
  {
    m_companyName = "";
    m_tenantURL = "";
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
    if (companyName != null)
    {
      m_companyName = companyName;
    }
  }

  public String getTenantURL()
  {
    return m_tenantURL;
  }

  public void setTenantURL(String tenantURL)
  {
    if (tenantURL != null)
    {
      m_tenantURL = tenantURL;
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
   * @return whether any value was given.
   */
  @JsonIgnore
  public boolean isInitialized()
  {
    return !StringUtils.areAllStringsEmptyOrNull(m_companyName, m_tenantURL, m_email, m_phone) ||
           m_contact.isInitialized() ||
           m_address.isInitialized();
  }
}
