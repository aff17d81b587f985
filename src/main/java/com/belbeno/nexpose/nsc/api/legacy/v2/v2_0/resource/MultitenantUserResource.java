/*
 * Carries one user's account data for the multitenant API: identity, contact details, login
 * settings, silo membership and per-silo access entries. Plain getters and setters read and write
 * each field with no checks. The field m_name backs two pairs of accessors, so setName and
 * setUserName overwrite each other. Equality and hashing both depend on the name alone, so two
 * users with the same name count as duplicates in a set even when every other field differs.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class MultitenantUserResource extends Resource
{
  private String m_authenticatorName;
  private String m_authenticatorType;
  private Date m_lastLoginTime;
  private String m_password;
  /**
   * Starts as an empty list so getSiloAccesses never returns null until setSiloAccesses stores
   * one, which may be null.
   */
  private List<SiloAccessConfigResource> m_siloAccess = new ArrayList<SiloAccessConfigResource>();
  /**
   * Set on its own, separate from m_silos; nothing here keeps it equal to m_silos.size().
   */
  private int m_siloCount;
  private Set<String> m_silos = new HashSet<>();
  protected SiloID m_defaultSiloID;
  protected String m_email;
  protected String m_fullName;
  protected boolean m_isDisabled;
  protected boolean m_superUser;
  protected String m_name;
  protected int m_userID;

  @JsonProperty("name")
  public String getName()
  {
    return m_name;
  }

  public void setName(String name)
  {
    m_name = name;
  }

  public String getPassword()
  {
    return m_password;
  }

  public void setPassword(String password)
  {
    m_password = password;
  }

  public int getSiloCount()
  {
    return m_siloCount;
  }

  public void setSiloCount(int siloCount)
  {
    m_siloCount = siloCount;
  }

  /**
   * Stores the caller's set itself rather than a copy, so later changes to that set show through
   * getSilos.
   */
  public void setSilos(Set<String> silo)
  {
    m_silos = silo;
  }

  public Set<String> getSilos()
  {
    return m_silos;
  }

  public Date getLastLoginTime()
  {
    return m_lastLoginTime;
  }

  public void setLastLoginTime(Date lastLoginTime)
  {
    m_lastLoginTime = lastLoginTime;
  }

  public int getUserID()
  {
    return m_userID;
  }

  public void setUserID(int userID)
  {
    m_userID = userID;
  }

  /**
   * Reads the same field as getName; it is a second name for that value, not a separate username.
   */
  public String getUserName()
  {
    return m_name;
  }

  public void setUserName(String userName)
  {
    m_name = userName;
  }

  public String getFullName()
  {
    return m_fullName;
  }

  public void setFullName(String fullName)
  {
    m_fullName = fullName;
  }

  public String getEmail()
  {
    return m_email;
  }

  public void setEmail(String email)
  {
    m_email = email;
  }

  public boolean isDisabled()
  {
    return m_isDisabled;
  }

  public void setDisabled(boolean disabled)
  {
    m_isDisabled = disabled;
  }

  public boolean isSuperUser()
  {
    return m_superUser;
  }

  public void setSuperUser(boolean superUser)
  {
    m_superUser = superUser;
  }

  public String getAuthenticatorType()
  {
    return m_authenticatorType;
  }

  public void setAuthenticatorType(String authenticatorType)
  {
    m_authenticatorType = authenticatorType;
  }

  public String getAuthenticatorName()
  {
    return m_authenticatorName;
  }

  public void setAuthenticatorName(String authenticatorName)
  {
    m_authenticatorName = authenticatorName;
  }

  @JsonProperty("silo_accesses")
  public List<SiloAccessConfigResource> getSiloAccesses()
  {
    return m_siloAccess;
  }

  /**
   * Stores the given list reference as is, replacing the empty default.
   */
  public void setSiloAccesses(List<SiloAccessConfigResource> siloAccesses)
  {
    m_siloAccess = siloAccesses;
  }

  public SiloID getDefaultSiloID()
  {
    return m_defaultSiloID;
  }

  public void setDefaultSiloID(SiloID defaultSiloID)
  {
    m_defaultSiloID = defaultSiloID;
  }

  @Override
  public int hashCode()
  {
    // Hashes only the name, to stay consistent with equals; two users named "admin" get the same
    // hash.
    HashCodeBuilder toRet = new HashCodeBuilder();
    toRet.append(m_name);

    return toRet.hashCode();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == this)
    {
      return true;
    }
    else if (obj instanceof MultitenantUserResource)
    {
      MultitenantUserResource other = (MultitenantUserResource) obj;

      return Objects.equals(m_name, other.m_name);
    }
    return false;
  }
}
