package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.belbeno.util.StringUtils;

import java.util.Collection;
import java.util.HashSet;

/**
 * MerchantInfoResource contains the PCI information regarding a merchant.
 */
public class MerchantInfoResource
{
  private String m_merchantName;
  private String m_merchantURL;
  private String m_email;
  private String m_phone;
  private String m_paymentApplication;
  private String m_paymentApplicationVersion;
  private Collection<String> m_dbas;
  private Collection<String> m_merchantTypes;
  private boolean m_hasAcquirerRelationship;
  private boolean m_hasThirdPartyRelationship;
  private ContactResource m_contact;
  private AddressResource m_address;

  /**
   * Every field starts non-null, and the setters ignore null, as in QSAInfoResource.
   */
  public MerchantInfoResource()
  {
    m_merchantName = "";
    m_merchantURL = "";
    m_email = "";
    m_phone = "";
    m_paymentApplication = "";
    m_paymentApplicationVersion = "";
    m_dbas = new HashSet<String>();
    m_merchantTypes = new HashSet<String>();
    m_contact = new ContactResource();
    m_address = new AddressResource();
  }

  public String getMerchantName()
  {
    return m_merchantName;
  }

  public void setMerchantName(String merchantName)
  {
    if (merchantName != null)
    {
      m_merchantName = merchantName;
    }
  }

  public String getMerchantURL()
  {
    return m_merchantURL;
  }

  public void setMerchantURL(String merchantURL)
  {
    if (merchantURL != null)
    {
      m_merchantURL = merchantURL;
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

  public String getPaymentApplication()
  {
    return m_paymentApplication;
  }

  public void setPaymentApplication(String paymentApplication)
  {
    if (paymentApplication != null)
    {
      m_paymentApplication = paymentApplication;
    }
  }

  public String getPaymentApplicationVersion()
  {
    return m_paymentApplicationVersion;
  }

  public void setPaymentApplicationVersion(String paymentApplicationVersion)
  {
    if (paymentApplicationVersion != null)
    {
      m_paymentApplicationVersion = paymentApplicationVersion;
    }
  }

  public Collection<String> getDbas()
  {
    return m_dbas;
  }

  public void setDbas(Collection<String> dbas)
  {
    if (dbas != null)
    {
      m_dbas = dbas;
    }
  }

  public Collection<String> getMerchantTypes()
  {
    return m_merchantTypes;
  }

  public void setMerchantTypes(Collection<String> merchantTypes)
  {
    if (merchantTypes != null)
    {
      m_merchantTypes = merchantTypes;
    }
  }

  public boolean isHasAcquirerRelationship()
  {
    return m_hasAcquirerRelationship;
  }

  public void setHasAcquirerRelationship(boolean hasAcquirerRelationship)
  {
    m_hasAcquirerRelationship = hasAcquirerRelationship;
  }

  public boolean isHasThirdPartyRelationship()
  {
    return m_hasThirdPartyRelationship;
  }

  public void setHasThirdPartyRelationship(boolean hasThirdPartyRelationship)
  {
    m_hasThirdPartyRelationship = hasThirdPartyRelationship;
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
    return !StringUtils.areAllStringsEmptyOrNull(m_merchantName, m_merchantURL, m_email, m_phone, m_paymentApplication, m_paymentApplicationVersion) ||
           m_contact.isInitialized() ||
           m_address.isInitialized() ||
           !m_dbas.isEmpty() ||
           !m_merchantTypes.isEmpty() ||
           m_hasAcquirerRelationship ||
           m_hasThirdPartyRelationship;
  }
}
