package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nex.system.rbac.role.RoleName;
import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;

import java.util.Objects;

/**
 *         This class represents a Role in the Nexpose System. This resource
 *         just has an ID and its name.
 */
public class RoleResource extends Resource
{
  protected String m_fullName;
  protected RoleName m_roleName;

  /**
   * Either argument may be null, but getRoleName then fails.
   */
  public RoleResource(RoleName roleName, String fullRoleName)
  {
    m_roleName = roleName;
    m_fullName = fullRoleName;
  }

  /**
   * @return the full name of the role
   */
  @JsonProperty("name")
  public String getName()
  {
    return m_fullName;
  }

  public void setName(String name)
  {
    m_fullName = name;
  }

  /**
   * @return the role's XID.
   */
  @JsonProperty("roleXID")
  public String getRoleName()
  {
    return m_roleName.getID();
  }

  public void setRoleName(RoleName name)
  {
    m_roleName = name;
  }

  /**
   * Uses the same two fields as equals, so equal roles hash alike.
   */
  @Override
  public int hashCode()
  {
    return Objects.hash(m_fullName, m_roleName);
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == this)
    {
      return true;
    }
    else if (obj instanceof RoleResource)
    {
      RoleResource other = (RoleResource) obj;

      return Objects.equals(m_fullName, other.m_fullName) &&
             Objects.equals(m_roleName, other.m_roleName);
    }
    return false;
  }
}
