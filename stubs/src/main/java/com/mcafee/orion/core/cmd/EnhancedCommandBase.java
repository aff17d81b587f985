// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.orion.core.cmd;

import com.mcafee.orion.core.ext.ExtensionInstaller;
import com.mcafee.orion.core.util.resource.LocaleAware;
import com.mcafee.orion.core.util.resource.Resource;

import java.util.Locale;

/**
 * Stand-in for the host program's command base class: a command names its spec, runs in invoke()
 * and reports a status message afterwards; the host hands it its resource, locale and extension
 * installer.
 */
public abstract class EnhancedCommandBase implements LocaleAware
{
    private CommandSpec m_spec;
    private Resource m_resource;
    private Locale m_locale = Locale.getDefault();
    private ExtensionInstaller m_extensionInstaller;

    protected abstract CommandSpec createSpec();

    public abstract Object invoke() throws Exception;

    public abstract String getStatusMessage();

    public CommandSpec getSpec()
    {
        if (m_spec == null)
            m_spec = createSpec();
        return m_spec;
    }

    @Override
    public void setResource(Resource resource)
    {
        m_resource = resource;
    }

    public Resource getResource()
    {
        return m_resource;
    }

    @Override
    public void setLocale(Locale locale)
    {
        m_locale = locale;
    }

    public Locale getLocale()
    {
        return m_locale;
    }

    public void setExtensionInstaller(ExtensionInstaller extensionInstaller)
    {
        m_extensionInstaller = extensionInstaller;
    }

    public ExtensionInstaller getExtensionInstaller()
    {
        return m_extensionInstaller;
    }
}
