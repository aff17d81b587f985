package com.belbeno.nexpose.nsc.appspider.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What a first pass over a vulnerability summary file gathers: its scan data and the IPs of the
 * assets that it holds vulnerabilities of.
 */
public class PreProcessedData
{
    private final VulnerabilitySummaryHeaderData m_headerData;
    private final Set<String> m_ips = new LinkedHashSet<>();

    public PreProcessedData(final VulnerabilitySummaryHeaderData headerData)
    {
        m_headerData = headerData;
    }

    public VulnerabilitySummaryHeaderData getHeaderData()
    {
        return m_headerData;
    }

    public Set<String> getIps()
    {
        return m_ips;
    }

    public void addIp(final String ip)
    {
        m_ips.add(ip);
    }
}
