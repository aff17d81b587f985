package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.belbeno.util.StringUtils;

/**
 * AddressResource contains a postal address.
 */
public class AddressResource
{
  private String m_addressLine1;
  private String m_addressLine2;
  private String m_city;
  private String m_state;
  private String m_zip;
  private String m_country;

  /**
   * Every field starts non-null, and the setters ignore null, as in QSAInfoResource.
   */
  public AddressResource()
  {
    m_addressLine1 = "";
    m_addressLine2 = "";
    m_city = "";
    m_state = "";
    m_zip = "";
    m_country = "";
  }

  public String getAddressLine1()
  {
    return m_addressLine1;
  }

  public void setAddressLine1(String addressLine1)
  {
    if (addressLine1 != null)
    {
      m_addressLine1 = addressLine1;
    }
  }

  public String getAddressLine2()
  {
    return m_addressLine2;
  }

  public void setAddressLine2(String addressLine2)
  {
    if (addressLine2 != null)
    {
      m_addressLine2 = addressLine2;
    }
  }

  public String getCity()
  {
    return m_city;
  }

  public void setCity(String city)
  {
    if (city != null)
    {
      m_city = city;
    }
  }

  public String getState()
  {
    return m_state;
  }

  public void setState(String state)
  {
    if (state != null)
    {
      m_state = state;
    }
  }

  public String getZip()
  {
    return m_zip;
  }

  public void setZip(String zip)
  {
    if (zip != null)
    {
      m_zip = zip;
    }
  }

  public String getCountry()
  {
    return m_country;
  }

  public void setCountry(String country)
  {
    if (country != null)
    {
      m_country = country;
    }
  }

  /**
   * @return whether any value was given.
   */
  @JsonIgnore
  public boolean isInitialized()
  {
    return !StringUtils.areAllStringsEmptyOrNull(m_addressLine1, m_addressLine2, m_city, m_state, m_zip, m_country);
  }
}
