package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.belbeno.util.StringUtils;

/**
 * ContactResource contains the name and title of a contact.
 */
public class ContactResource
{
  private String m_firstName;
  private String m_lastName;
  private String m_title;

  /**
   * Every field starts non-null, and the setters ignore null, as in QSAInfoResource.
   */
  public ContactResource()
  {
    m_firstName = "";
    m_lastName = "";
    m_title = "";
  }

  public String getFirstName()
  {
    return m_firstName;
  }

  public void setFirstName(String firstName)
  {
    if (firstName != null)
    {
      m_firstName = firstName;
    }
  }

  public String getLastName()
  {
    return m_lastName;
  }

  public void setLastName(String lastName)
  {
    if (lastName != null)
    {
      m_lastName = lastName;
    }
  }

  public String getTitle()
  {
    return m_title;
  }

  public void setTitle(String title)
  {
    if (title != null)
    {
      m_title = title;
    }
  }

  /**
   * @return whether any value was given.
   */
  @JsonIgnore
  public boolean isInitialized()
  {
    return !StringUtils.areAllStringsEmptyOrNull(m_firstName, m_lastName, m_title);
  }
}
