package com.belbeno.nexpose.nsc.appspider.model;

import com.belbeno.model.asset.Endpoint;

/**
 * The host, web root and service endpoint that a web site URL names.
 */
public class HostedEndpoint
{
    private final String m_networkAddress;
    private final String m_webRoot;
    private final Endpoint m_endpoint;

    public HostedEndpoint(final String networkAddress, final String webRoot, final Endpoint endpoint)
    {
        m_networkAddress = networkAddress;
        m_webRoot = webRoot;
        m_endpoint = endpoint;
    }

    /**
     * @return the host name or IP address of the URL.
     */
    public String getNetworkAddress()
    {
        return m_networkAddress;
    }

    public String getWebRoot()
    {
        return m_webRoot;
    }

    public Endpoint getEndpoint()
    {
        return m_endpoint;
    }
}
