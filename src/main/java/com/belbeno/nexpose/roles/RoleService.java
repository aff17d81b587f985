package com.belbeno.nexpose.roles;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nex.system.rbac.role.RoleID;
import com.belbeno.nex.system.rbac.role.RoleName;
import com.belbeno.nex.system.rbac.role.RoleRepository;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.admin.UserConfig;
import com.belbeno.nexpose.tenant.service.UserConfigAssembler;

import java.util.Map;
import java.util.Set;

/**
 * Looks up, creates, updates and removes the roles that users are given.
 */
public class RoleService
{
    private RoleRepository m_roleRepository;

    public void setRoleRepository(RoleRepository roleRepository)
    {
        m_roleRepository = roleRepository;
    }

    /**
     * @return the role with the ID, or null when there is none.
     */
    public Role getRole(RoleID roleID)
    {
        return m_roleRepository.getRole(roleID);
    }

    /**
     * @return the role with the name, or null when there is none.
     */
    public Role getRole(RoleName roleName)
    {
        RoleID roleID = m_roleRepository.getRoleID(roleName);
        return (roleID == null) ? null : m_roleRepository.getRole(roleID);
    }

    /**
     * @return the roles of the silo of the request, built-in and custom.
     */
    public Set<Role> getRoles()
    {
        return m_roleRepository.getRoles();
    }

    /**
     * @return the roles of every silo, by silo.
     */
    public Map<SiloID, Set<Role>> getAllRoles()
    {
        return m_roleRepository.getAllRoles();
    }

    /**
     * @return the page of the custom roles of the silo that the criteria select.
     */
    public Page<Role> getCustomRoles(PageCriteria criteria)
    {
        return m_roleRepository.getCustomRoles(criteria);
    }

    /**
     * Stores a new role.
     *
     * @return the ID that the role was given.
     */
    public RoleID createRole(Role role)
    {
        RoleID roleID = m_roleRepository.createRole(role);
        role.setID(roleID);
        return roleID;
    }

    /**
     * Stores the name, description and privileges of an existing role.
     */
    public void updateRole(Role role)
    {
        m_roleRepository.updateRole(role);
    }

    /**
     * Removes the role within the scope.
     *
     * @return true if the role was removed.
     */
    public boolean removeRole(Role role, MultiTenancyScope scope)
    {
        return m_roleRepository.removeRole(role.getID(), scope);
    }

    /**
     * @return the role that the user configuration names: its predefined role, else the role of its
     *         role name, else the custom role of the user that holds the privileges of the
     *         configuration; null when the named role does not exist.
     */
    public Role extractRole(UserConfig userConfig)
    {
        return UserConfigAssembler.extractRole(userConfig, null, m_roleRepository);
    }
}
