package com.belbeno.nexpose.content.load;

import com.belbeno.framework.load.ILoadState;
import com.belbeno.framework.load.LoadStateContext;
import com.belbeno.multitenant.locale.ILocaleProvider;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolution;
import com.belbeno.vdb.VulnUtils;

import java.io.File;

/**
 * This class will set both locale specific and non-locale specific static settings.
 */
public class SetStaticContentSettings implements ILoadState
{
    private final ILocaleProvider m_localeProvider;
    private final File m_conf;

    public SetStaticContentSettings(File confDir, ILocaleProvider localeProvider)
    {
        m_localeProvider = localeProvider;
        m_conf = confDir;
    }

    /**
     * Neither step uses ctx. vuln.xref is read from the configuration directory given at
     * construction. The locale provider is then set as static state on Vulnerability and
     * VulnerabilitySolution, so it applies to all of their objects.
     */
    public void load(LoadStateContext ctx) throws RuntimeException
    {
        // init vuln utils
        VulnUtils.init(new File(m_conf, "vuln.xref"));

        // set the static locale provider for all Vuln and Solution objects
        Vulnerability.setLocaleProvider(m_localeProvider);
        VulnerabilitySolution.setLocaleProvider(m_localeProvider);
    }
}
