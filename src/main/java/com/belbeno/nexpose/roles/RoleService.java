package com.belbeno.nexpose.roles;

import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nex.system.rbac.role.RoleID;
import com.belbeno.nex.system.rbac.role.RoleName;
import com.belbeno.nex.system.rbac.role.RoleRepository;

/**
 * Looks up the roles that users are given.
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
}
