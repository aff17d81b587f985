// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.orion.core.config;

import com.mcafee.orion.core.auth.OrionUser;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host program's server properties: named text values kept in memory for the
 * host's run, read and written on behalf of a user.
 */
public class OrionServerPropertiesService
{
    private final Map<String, String> m_properties = new HashMap<>();

    public synchronized String getProperty(OrionUser user, String name) throws OrionServerPropertiesServiceException
    {
        checkUser(user);
        return m_properties.get(name);
    }

    public synchronized void setProperty(OrionUser user, String name, String value) throws OrionServerPropertiesServiceException
    {
        checkUser(user);
        m_properties.put(name, value);
    }

    /**
     * @return whether the property was there to remove
     */
    public synchronized boolean removeProperty(OrionUser user, String name) throws OrionServerPropertiesServiceException
    {
        checkUser(user);
        return m_properties.remove(name) != null;
    }

    private static void checkUser(OrionUser user) throws OrionServerPropertiesServiceException
    {
        if (user == null)
            throw new OrionServerPropertiesServiceException("Server properties are read and written on behalf of a user");
    }
}
