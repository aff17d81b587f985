// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.orion.core.auth;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for the host program's user (the plug-in host's API is not to be had here): an id, a
 * name, the account flags, its roles, its permission sets and the attributes kept for its session.
 */
public class OrionUser
{
    private final int m_id;
    private final String m_name;
    private final boolean m_disabled;
    private final boolean m_admin;
    private final Set<String> m_roles = new TreeSet<>();
    private final Set<String> m_permissionSets = new TreeSet<>();
    private final Map<String, Object> m_attributes = new HashMap<>();

    public OrionUser(int id, String name, boolean disabled, boolean admin, Collection<String> roles)
    {
        m_id = id;
        m_name = name;
        m_disabled = disabled;
        m_admin = admin;
        m_roles.addAll(roles);
    }

    public int getId()
    {
        return m_id;
    }

    public String getName()
    {
        return m_name;
    }

    public Collection<String> getRoles()
    {
        return m_roles;
    }

    public void addPermissionSet(String permissionSet)
    {
        m_permissionSets.add(permissionSet);
    }

    public Object getAttribute(String name)
    {
        return m_attributes.get(name);
    }

    public void setAttribute(String name, Object value)
    {
        m_attributes.put(name, value);
    }

    @Override
    public String toString()
    {
        return m_name + " (id " + m_id + (m_disabled ? ", disabled" : ", enabled") + (m_admin ? ", admin" : ", not admin")
            + ", roles " + m_roles + ", permission sets " + m_permissionSets + ")";
    }
}
