package com.belbeno.nexpose.nse;

import java.util.Map;
import java.util.TreeMap;

/**
 * The address of a resource of a scan engine, as the paths of the engine's file system name it:
 * "[//authority]/type/resource[/path][?v=version&name=value...]", with the parameters in name
 * order.
 */
public class NSEPathURI
{
    /** The resources that an engine serves. */
    public enum Resource
    {
        /** The directory of the asset configuration (ACES) results of a scan. */
        ACESRESULT("acesresults");

        private final String m_name;

        Resource(String name)
        {
            m_name = name;
        }

        /**
         * @return the name of the resource, which is also the name of its directory.
         */
        public String getName()
        {
            return m_name;
        }
    }

    /** The kinds of the resources. */
    public enum ResourceType
    {
        FILE("file");

        private final String m_name;

        ResourceType(String name)
        {
            m_name = name;
        }

        public String getName()
        {
            return m_name;
        }
    }

    private final String m_uriString;

    /**
     * @param authority the engine, or null for the engine of the file system
     * @param resource the name of the resource
     * @param type the name of the kind of the resource
     * @param version the version of the resource's form
     * @param parameters the parameters that select the resource, such as the scan; may be null
     * @param path the path under the resource, or null for the resource itself
     */
    public NSEPathURI(String authority, String resource, String type, int version, Map<String, String> parameters, String path)
    {
        StringBuilder uri = new StringBuilder();
        if (authority != null)
            uri.append("//").append(authority);
        uri.append('/').append(type).append('/').append(resource);
        if (path != null && !path.isEmpty())
            uri.append(path.startsWith("/") ? "" : "/").append(path);
        uri.append("?v=").append(version);
        if (parameters != null)
        {
            for (Map.Entry<String, String> parameter : new TreeMap<>(parameters).entrySet())
                uri.append('&').append(parameter.getKey()).append('=').append(parameter.getValue());
        }
        m_uriString = uri.toString();
    }

    /**
     * @return the address, as a path of the engine's file system.
     */
    public String getURIString()
    {
        return m_uriString;
    }

    @Override
    public String toString()
    {
        return m_uriString;
    }
}
