// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.orion.core.ext;

import com.mcafee.orion.core.auth.OrionUser;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host program's extension installer: the installed extensions by name.
 */
public class ExtensionInstaller
{
    private final Map<String, Extension> m_extensions = new HashMap<>();

    public synchronized void install(Extension extension)
    {
        m_extensions.put(extension.getName(), extension);
    }

    /**
     * @return the installed extension of that name, or null
     */
    public synchronized Extension getExtension(OrionUser user, String name)
    {
        return m_extensions.get(name);
    }
}
