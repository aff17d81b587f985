// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.orion.core.auth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the host program's user store and loader. It keeps the users of one tenant in
 * memory; the system user is the first of them and is also the default tenant's system user.
 */
public class UserLoader
{
    private final List<OrionUser> m_users = new ArrayList<>();

    public UserLoader()
    {
        addUser("system", false, true, List.of("administrator"));
    }

    /**
     * Adds a user and gives it the next id; a name already taken (ignoring case) is refused with null.
     */
    public synchronized OrionUser addUser(String name, boolean disabled, boolean admin, Collection<String> roles)
    {
        if (name == null || name.isEmpty() || getByName(null, name, true) != null)
            return null;
        OrionUser user = new OrionUser(m_users.size() + 1, name, disabled, admin, roles);
        m_users.add(user);
        return user;
    }

    public synchronized OrionUser getSystemUser()
    {
        return m_users.get(0);
    }

    public OrionUser getDefaultTenantSystemUser()
    {
        return getSystemUser();
    }

    /**
     * @return the user of that name, or null; the name is matched exactly unless ignoreCase is set
     */
    public synchronized OrionUser getByName(OrionUser actingUser, String name, boolean ignoreCase)
    {
        for (OrionUser user : m_users)
        {
            if (ignoreCase ? user.getName().equalsIgnoreCase(name) : user.getName().equals(name))
                return user;
        }
        return null;
    }

    public OrionUser getTenantUserByName(OrionUser actingUser, String name, boolean ignoreCase)
    {
        return getByName(actingUser, name, ignoreCase);
    }
}
