package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.rbac.role.RoleName;
import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SiloAccessConfigResource extends Resource
{
  protected boolean m_allGroups;
  protected boolean m_allSites;
  private boolean m_configLocked = false;
  private boolean m_defaultSilo;
  private Set<Integer> m_groups;
  protected RoleName m_roleName;
  private Set<Integer> m_sites;
  protected SiloID m_siloID;

  /**
   * Both flags start false and both sets start empty. The silo ID and role name stay null until
   * set.
   */
  public SiloAccessConfigResource()
  {
    m_allGroups = false;
    m_groups = new HashSet<Integer>();
    m_allSites = false;
    m_sites = new HashSet<Integer>();
    m_defaultSilo = false;
  }

  /**
   * @return the silo id
   */
  public SiloID getSiloID()
  {
    return m_siloID;
  }

  public void setSiloID(SiloID siloID)
  {
    m_siloID = siloID;
  }

  /**
   * @return the role
   */
  public RoleName getRoleName()
  {
    return m_roleName;
  }

  /**
   * Read from the JSON field "roleXID".
   */
  @JsonProperty("roleXID")
  public void setRoleName(RoleName roleName)
  {
    m_roleName = roleName;
  }

  @JsonProperty("config_locked")
  public boolean isConfigLocked()
  {
    return m_configLocked;
  }

  public void setConfigLocked(boolean configLocked)
  {
    m_configLocked = configLocked;
  }

  /**
   * @return true or false to indicate if this has access to all sites in the Silo.
   */
  public boolean isAllSites()
  {
    return m_allSites;
  }

  /**
   * Turning all-sites on clears the explicit site list. Turning it off again does not bring the
   * old list back.
   */
  public void setAllSites(boolean allSites)
  {
    m_allSites = allSites;

    if (m_allSites)
    {
      m_sites.clear();
    }
  }

  /**
   * Adds to the current sites instead of replacing them, so repeated calls accumulate. Calling
   * after setAllSites(true) refills the list while the flag stays true. A null collection throws
   * NullPointerException.
   */
  public void setSites(Collection<Integer> sites)
  {
    m_sites.addAll(sites);
  }

  /**
   * @return the sites this role will have access to.
   */
  public Set<Integer> getSites()
  {
    // Read-only view; changes must go through setSites or setAllSites.
    return Collections.unmodifiableSet(m_sites);
  }

  /**
   * @return true or false to indicate if this has access to all groups
   *         in the Silo.
   */
  public boolean isAllGroups()
  {
    return m_allGroups;
  }

  public void setAllGroups(boolean allGroups)
  {
    m_allGroups = allGroups;
    // Same clearing rule as setAllSites, for groups.
    if (m_allGroups)
    {
      m_groups.clear();
    }
  }

  public void setGroups(Collection<Integer> groups)
  {
    // Accumulates like setSites, with the same null and ordering rules.
    m_groups.addAll(groups);
  }

  /**
   * @return the groups this role will have access to.
   */
  public Set<Integer> getGroups()
  {
    // Unlike getSites, returns the live set, so callers can change the groups directly.
    return m_groups;
  }

  public void setDefaultSilo(boolean defaultSilo)
  {
    m_defaultSilo = defaultSilo;
  }

  public boolean isDefaultSilo()
  {
    return m_defaultSilo;
  }
}
