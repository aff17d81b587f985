package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nex.system.rbac.privilege.GlobalPrivileges;
import com.belbeno.nex.system.rbac.privilege.GroupPrivileges;
import com.belbeno.nex.system.rbac.privilege.SitePrivileges;
import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;

/**
 * This resource defines the basic serialized role JSON object, together with its global,
 * site and asset group privileges.
 */
public class RoleResource extends Resource
{
    /**
     * Defaults to -1 until setRoleID is called or roleID is read from JSON.
     */
    private int m_roleID = -1;

    /**
     * The name and description start as empty strings, so the getters return null only if null is
     * set explicitly.
     */
    private String m_roleName = "";

    private String m_roleDesc = "";

    /**
     * Each privilege object is created up front, so a role read from JSON without that key keeps
     * an empty privilege set instead of null. The JSON keys here are camelCase, unlike the
     * snake_case keys used by the scan resources.
     */
    private GlobalPrivileges m_globalPrivileges = new GlobalPrivileges();

    private SitePrivileges m_sitePrivileges = new SitePrivileges();

    private GroupPrivileges m_groupPrivileges = new GroupPrivileges();

    /**
     * Gets the unique identifier assigned to the role.
     * 
     * @return <code>int</code> role identifier for this role.
     */
    @JsonProperty ("roleID")
    public int getRoleID()
    {
        return m_roleID;
    }

    /**
     * Sets the unique role identifier for this role.
     * 
     * @param roleID <code>int</code> role identifier for this role.
     */
    @JsonProperty ("roleID")
    public void setRoleID(int roleID)
    {
        m_roleID = roleID;
    }

    /**
     * Gets the common name given to the role.
     * 
     * @return <code>String</code> name of the role.
     */
    @JsonProperty ("roleName")
    public String getRoleName()
    {
        return m_roleName;
    }

    /**
     * Sets the common name for the role.
     * 
     * @param  roleName <code>String</code> name to assign to the role.
     */
    @JsonProperty ("roleName")
    public void setRoleName(String roleName)
    {
        m_roleName = roleName;
    }

    /**
     * Gets the description of the role objective.
     * 
     * @return <code>String</code> role description value.
     */
    @JsonProperty ("roleDesc")
    public String getRoleDesc()
    {
        return m_roleDesc;
    }

    /**
     * Sets the common description for the role.
     * 
     * @param  roleDesc <code>String</code> description to assign to the role.
     */
    @JsonProperty ("roleDesc")
    public void setRoleDesc(String roleDesc)
    {
        m_roleDesc = roleDesc;
    }

    /**
     * Gets the global system privileges associated with the role.
     * 
     * @return <code>GlobalPrivileges</code> object containing global system security flags.
     */
    @JsonProperty ("globalPrivileges")
    public GlobalPrivileges getGlobalPrivileges()
    {
        return m_globalPrivileges;
    }

    /**
     * Sets the global system privileges associated with the role.
     * 
     * @param  globalPrivileges <code>GlobalPrivileges</code> object containing security flags.
     */
    @JsonProperty ("globalPrivileges")
    public void setGlobalPrivileges(GlobalPrivileges globalPrivileges)
    {
        // This and the other privilege setters store the given instance. Later changes made
        // through the caller's reference show up in this role.
        m_globalPrivileges = globalPrivileges;
    }

    /**
     * Gets the site-level security privileges associated with the role.
     * 
     * @return <code>SitePrivileges</code> object containing site-level security flags.
     */
    @JsonProperty ("sitePrivileges")
    public SitePrivileges getSitePrivileges()
    {
        return m_sitePrivileges;
    }

    /**
     * Sets the site-level security privileges associated with the role.
     * 
     * @param  sitePrivileges <code>SitePrivileges</code> object containing privilege flags.
     */
    @JsonProperty ("sitePrivileges")
    public void setSitePrivileges(SitePrivileges sitePrivileges)
    {
        m_sitePrivileges = sitePrivileges;
    }

    /**
     * Gets the asset group security privileges associated with the role.
     * 
     * @return <code>GroupPrivileges</code> object containing security flags for asset groups.
     */
    @JsonProperty ("groupPrivileges")
    public GroupPrivileges getGroupPrivileges()
    {
        return m_groupPrivileges;
    }

    /**
     * Sets the asset group security privileges for the role.
     * 
     * @param  groupPrivileges <code>GroupPrivileges</code> object containing asset group security flags.
     */
    @JsonProperty ("groupPrivileges")
    public void setGroupPrivileges(GroupPrivileges groupPrivileges)
    {
        m_groupPrivileges = groupPrivileges;
    }
}
